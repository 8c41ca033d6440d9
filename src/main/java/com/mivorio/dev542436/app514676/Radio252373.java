/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService for downloads and cache state. The playlist is either built directly
 * from resource arrays or obtained from Radio252373_PlaylistManager, which loads, expands and
 * saves a JSON file and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop undoes both and
 * saves the playlist. Per-track context menu actions cover a track info dialog fetched by
 * background tasks, setting a system sound through a chain of permission steps, sharing, and cache
 * operations. AudioServiceReceiver keeps the play/pause buttons, elapsed time and title text in
 * step with the service's state.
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

public class Radio252373 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker is shared by every instance of this activity, and isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, onCreate restores it,
	 * onPrepareDialog applies it, and showTrackInfo resets it to 0 so new info starts at the top.
	 */
	int trackInfoScrollY;

	/**
	 * -1 means the accent color has not been read yet. onCreate replaces it with
	 * AppInfo.getAccentColor, and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop so a running cache scan does not outlive the visible
	 * activity.
	 */
	private PlaylistCacheTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
	 * replays the request once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved with the instance
	 * state so a recreated activity keeps the same menu.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save). False
	 * when onCreate builds it in place from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist the list shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
	 * the manager's loaded or expanded copy.
	 */
	private Playlist playlist;

	/**
	 * These flags gate both the context menu entries and the matching actions in
	 * onContextItemSelected. With these initial values, only the share entry is added and
	 * accepted.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Display rotation read in onCreate. It stays -1 if no display is returned.
	 */
	private int rotation = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Track whose info is being fetched. It is set before showDialog(3) and stored as a parcelable
	 * in the saved state, so a recreated activity restarts the fetch. It is cleared when the info
	 * is shown, on error, or when the progress dialog is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background fetch currently running for pendingAudioItem. Cancelling the progress dialog
	 * cancels this task.
	 */
	TrackInfoTask pendingTask;
	private AudioServiceReceiver audioServiceReceiver;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested blocks a second
	 * bindService while a connection is pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Track index from the launch intent, with -1 meaning none. It is consumed by refreshList or
	 * onServiceConnected, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstOnConnect;
	/**
	 * Last title text passed to setTrackTitle. It is kept even when the view is missing so it can
	 * be saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog reappears after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last stream whose info fetch failed with an IO or parse error, so hasNewHtml can
	 * skip refetching it. Being volatile, a write from the task listener is visible to later reads
	 * on any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Starting colors kept until applyThemeColor assigns new ones. With color -1 and a toolbar
	 * theme attribute of 0, themeColor keeps this value.
	 */
	private int themeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Background color for the music controls, set in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Bound cache service, non-null only after cacheConnection connects. Several cache actions
	 * fall back to sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private TrackInfoLoader cacheLoader;

	/**
	 * Texts shown in the track info dialog. showTrackInfo fills them, and they round-trip through
	 * the saved state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Blinks the elapsed-time view while playback is paused. It starts when the service reports
	 * Paused, and stops on Preparing, Playing, Stopped and in onStop, which leave the view
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The time view is looked up lazily by setTimeText, so nothing blinks before that
			// first lookup.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipped after each tick so the next tick does the opposite. Because it starts
				// false, the first tick hides the text.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label for error toasts. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		final int resId;
		switch (type)
		{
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

	private static boolean isExternalStorageMounted()
	{
		// setAsSystemSound refuses to run unless this reports mounted storage.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service is playing the same
	 * playlist. Transport buttons, control visibility and AudioServiceReceiver all depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The pending request code and track position are kept in fields so the rationale dialog, the
	 * permission result and the settings screen can finish the job later. Request codes 1, 2 and 3
	 * mean ringtone, notification and alarm, and onRequestPermissionsResult uses the same mapping.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		int hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			// The platform returns true here after an earlier denial, so the user first sees an
			// explanation dialog and only the positive button starts the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter, but both hold
										// the same code at this point. onRequestPermissionsResult
										// maps the code back to a sound type.
										ActivityCompat.requestPermissions(Radio252373.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button, or any other button value, drops
										// the pending job so a later permission result cannot act
										// on it.
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			}
			else
			{
				// No explanation is needed, so the request goes straight out, with the request
				// code doubling as the sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// The permission is already held, so the sound is set now. Codes outside 1 to 3 do
			// nothing, and the pending pair is still cleared.
			switch (requestCode)
			{
				case 1:
					setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Counts the device as a phone when no TelephonyManager is returned or its phone type is
	 * anything other than NONE. This check gates the ringtone menu entry and ringtone setting.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	/**
	 * Builds the share text for a track. Title T with artist A and year Y gives "T (A, Y)", and a
	 * remote item also gets " " plus its uri. Without a title, the uri alone is used. The result
	 * is always wrapped in the listening_to format, so a null item still yields that format around
	 * an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				message = title;

				// Parenthesised details list the non-empty fields in the order artist, album,
				// year, joined by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
							message += ", " + album;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
							message += ", " + year;
					}
					else if (hasYear)
						message += year;
					message += ")";
				}
				if (item.isRemote())
				{
					if (message.length() > 0)
						message += " ";
					message += item.uri;
				}
			}
			else
			{
				// Only reached when the title is null or empty. The uri becomes the whole message
				// when it is present.
				final String url = item.uri;
				if (url != null && url.length() > 0)
					message = item.uri;
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the age extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 ms, or 0 when track info
	 * is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final Intent intent;
		intent = new Intent("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.action.LOAD", null,
				this, Radio252373_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
				"Radio252373_playlist.json");

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending fetch, then posts the UI work to the main-thread handler because callers
	 * include background task listeners. Stream statistics are only available when tags is a
	 * StreamStats.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo tags)
	{
		final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismisses the "getting info" progress dialog before the info dialog opens.
					removeDialog(3);
					String metaData = "";
					// StreamStats.empty() is compared by identity and marks a result with no
					// statistics, which leaves metaData empty.
					if (info != null && info != StreamStats.empty())
					{
						String newline = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title becomes the item
						// title, two line separators, then the song title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + newline + newline + info.getSongTitle() :
								item.title;
						// A non-zero status counts as online. The remaining lines list listener
						// counts, peak, maximum and bitrate, one per line.
						String status = getString((info.status != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						//noinspection StringBufferReplaceableByString
						metaData = new StringBuilder()
								.append(status).append(newline)
								.append(getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)).append(newline)
								.append(getString(R.string.metadata_peak_listeners,
										info.peakListeners)).append(newline)
								.append(getString(R.string.metadata_max_listeners,
										info.maxListeners)).append(newline)
								.append(getString(R.string.metadata_bitrate,
										info.bitrate)).toString();
					}
					else
						trackInfoTitle = item.title;
					// Stays empty for non-stream info, so onPrepareDialog hides the statistics
					// rows.
					trackInfoShoutcast = metaData;
					// Artist, album and year come from a file's tags, so the dialog hides those
					// rows for stream info.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// onCreateDialog builds dialog 2 only once, and onPrepareDialog fills it from
					// the trackInfo fields on every show.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. With a bound service it may start playback: autoPlayTrack or
	 * track 0 plays only when the service is stopped, or paused on a different playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio252373);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							audioService.isPaused() && !isCurrent)
						playTrack(autoPlayTrack);
					// The requested track is consumed even when playback was not started, so it
					// never replays on a later refresh.
					autoPlayTrack = -1;
				}
				else if (playFirstOnConnect)
				{
					final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							audioService.isPaused() && !isCurrent)
						playTrack(0);
				}
				else
				{
					// Returning here skips the reset below. playFirstOnConnect is already false in
					// this branch.
					return;
				}
				playFirstOnConnect = false;
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
	 * can be different objects. It persists the mode under PLAYLIST_MODE and toasts only a
	 * non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				servicePlaylist.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its setRepeatMode. The
	 * mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the job, then explains why the system write-settings screen is needed. Only the
	 * positive button opens that screen, with request code 50, and onActivityResult resumes the
	 * job from the stored pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									// A package: uri opens the settings page for this app rather
									// than the general list.
									intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
									startActivityForResult(intent, 50);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * The play button shows unless the service is playing this playlist, and the pause button
	 * shows otherwise. For example, if the service is playing another playlist, play is visible
	 * even though isPlaying is true.
	 */
	private void updateControlVisibility(boolean isPlaying)
	{
		final boolean showPlay = !isPlaying || !isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPlay)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A color of -1 takes the toolbar theme's text color; if that theme attribute is 0, themeColor
	 * keeps its previous value. The toolbar accent color is then read from the toolbar theme, with
	 * themeColor as the fallback.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
				themeColor = color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
		}
		else
			themeColor = color;

		toolbarAccentColor = themeColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			final Context toolbarTheme = ThemeUtils.getThemedContext(this, themeAttr);
			toolbarAccentColor = ThemeUtils.getAccentColor(toolbarTheme, themeColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with themeColor.
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(themeColor);
		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(themeColor);
		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Negative positions are ignored. Any other position starts that track.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		final String eventName = getEventName();
		final String methodName = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current, then, only with a bound service, hands over the playlist and starts
	 * a play intent carrying the index. recyclerView must already exist because its adapter
	 * supplies the item. If the service is not bound yet, the same intent is also used to bind.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						Radio252373.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing the cached title view makes updatePlaybackDisplay look it up again and
				// set the title from the service.
				trackTitleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackDisplay();
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText == null || toastText.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(Radio252373.this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(toastText);
			toast.show();
		}
	}

	/**
	 * Named preferences shared by the shuffle and repeat settings, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * mode starts null, so the branch always runs. The activity's playlist wins, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads the index stored by saveListPosition under "listIndex". It defaults to 0, which
	 * scrolls to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0. When a playlist exists it
	 * also stores its player state name and current index. Does nothing before the layout manager
	 * exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Whether a cached file exists at the cache path for the given entry.
	private boolean cacheFileExists(String path)
	{
		// A cached file exists only when the cache service is bound and a non-empty path resolves
		// to an existing file.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	// Hands the given playlist to the audio service, taking over its current track if it plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs before comparing playlists.
				Playlist.prepare();
				// If the service already holds this activity's playlist object, the index is left
				// as is. Otherwise the index is carried over only when both describe the same
				// playlist.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is trusted only when it still points at the item
					// being played. Otherwise the item is looked up in the new playlist, first as
					// an item and then by uri. Found at index 4, it becomes the new current index.
					// Not found, the index stays -1 and is ignored.
					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(serviceTrack),
									audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceTrack = newPlaylist.indexOf(serviceItem);
							if (serviceTrack == -1)
								serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							serviceTrack = -1;
					}
					if (newPlaylist.isValidIndex(serviceTrack))
						newPlaylist.setCurrentIndex(serviceTrack);
				}
				// The new playlist takes the service's playback state whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// The service receives the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu stores the track position as the item id and the action as the
		// group id. Items with id -1 go to super.
		final int position = item.getItemId();
		if (position != -1)
		{
			final int groupId = item.getGroupId();
			// Group 6 only sets pendingAudioItem. showDialog(3) then starts the fetch in
			// onPrepareDialog.
			if (groupId == 6)      // Details
			{
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						pendingAudioItem = trackItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Service intents set by the cases below are started after the switch, in one place.
			boolean logEvent = false;
			Intent intent = null;
			switch (groupId)
			{
				case 1:      // Ringtone
					// Setting a system sound first needs write-settings access, then storage
					// permission. The request code 1, 2 or 3 carries the sound type through both
					// steps.
					if (!ringtoneAllowed)
						break;
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					break;
				case 2:      // Notification
					if (!notificationAllowed)
						break;
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					break;
				case 3:      // Alarm
					if (!alarmAllowed)
						break;
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					break;
				case 4:      // Share
				{
					if (!shareAllowed)
						break;
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							String message = describeItem(trackItem);
							// An empty message falls back to the listening_to text around the app
							// name.
							if (message.length() == 0)
								message = getString(R.string.listening_to,
									AppInfo.getAppName(this, defaultColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(Radio252373.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio252373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
					break;
				}
				// Builds a PendingIntent that plays this track through AudioService once its
				// download finishes. It carries the index, player type, playlist id, manager
				// prefix, optional title and a second PendingIntent that reloads the playlist
				// file. Each PendingIntent gets its own code from RequestCodes.next so the two
				// stay distinct.
				case 11:		// Stream and cache
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int pendingIntentRequestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
										currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
									Radio252373_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
							Intent loadIntent = Radio252373_PlaylistManager.createLoadIntent(this,
									"Radio252373_playlist.json");
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode,
									playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service starts the download directly. Otherwise a
								// DOWNLOAD intent with autoplay carries the same PendingIntent to
								// the service.
								if (audioCacheService != null)
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								logEvent = true;
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Queues a download without autoplay. When the cache service is unbound, the
				// intent built here is started after the switch.
				case 12:     // Queue for caching
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(trackItem.uri);
							else
							{
								intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
										trackItem.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
							}
						}
					}
					break;
				}
				// Acts only with a bound cache service. There is no intent fallback here.
				case 13:     // Uncache
				{
					if (playlist == null || audioCacheService == null)
						break;
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
						audioCacheService.cancelDownload(trackItem.uri);
					break;
				}
				case 14:
				case 15:
					playTrack(position);
					logEvent = true;
					break;
				// Pause and stop act only when this position is the service's current track in
				// this same playlist. Otherwise no intent is built.
				case 16:     // Pause
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									Radio252373.this, audioService.getClass());
						}
					}
					break;
				case 17:		// Stop
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									Radio252373.this, audioService.getClass());
						}
					}
					break;
				// If the track is playing, playback stops before its cached size is set to 0.
				// Either way the list is redrawn so the row reflects the change.
				case 18:		// Clear cache
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getUri(position), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound. Otherwise a
				// DELETE intent is started after the switch.
				case 19:		// Erase from cache
				{
					if (playlist == null)
						break;
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
									cacheItem.uri);
						}
						else
							audioCacheService.delete(cacheItem.uri);
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			if (intent != null)
				startService(intent);
			if (logEvent)
			{
				final String eventName = getEventName();
				final String methodName = getActivityTitleForAnalytics();
			}
		}
		else
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Menu items use the track position as item id and the action code as group id, which
		// onContextItemSelected decodes. The ringtone entry additionally needs telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Validates mounted storage, the playlist, the index, that the track is not a live stream, and
	 * telephony for ringtones, with a toast for each failure. It then hands the item, folder and
	 * type to SetRingtoneService, whose result arrives as a local broadcast.
	 */
	private void setAsSystemSound(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null)
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
		{
			final AudioItem trackItem;
			if (playlist.isValidIndex(position))
				trackItem = playlist.getItem(position);
			else
				trackItem = null;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG
					).show();
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252373_activity_title);

		// The stub is replaced by the radio controls layout. Because the inflated id is NO_ID, the
		// inflated root keeps the id from its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null)
				viewStub.setVisibility(View.GONE);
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
		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and scroll through it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = AppInfo.getAccentColor(this);

		// Set when track info was showing or being fetched before the restart
		boolean restoringTrackInfo = false;

		// Restores what onSaveInstanceState wrote. The keys must match the ones used there.
		if (savedInstanceState != null)
		{
			// restoringTrackInfo is set when track info was showing or still being fetched.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item means a fetch was interrupted, which counts as restoring track info
			// even if the dialog was not showing.
			if (pendingAudioItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not replay
		// auto-play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// While the manager is idle: an expandable playlist is loaded from the saved file, with
		// age 0 when track info is being restored and one day otherwise. A fixed playlist is built
		// right here from the resource arrays and shown at once.
		if (!Radio252373_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252373_track_types,
					R.array.Radio252373_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(
						(showingTrackInfo || restoringTrackInfo) ?
								0L :
								24 * 60 * 60 * 1000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252373/radio_playlist_33";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio252373_track_files,
						R.array.Radio252373_track_titles,
						R.array.Radio252373_track_descriptions,
						R.array.Radio252373_track_types);
				// The built playlist uses the current shuffle mode, repeat OFF, and this class as
				// owner.
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		}
		else
		{
			// The manager is busy and will deliver the playlist by broadcast. The flags are
			// recomputed only on a fresh start because the saved state already restored them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252373_track_types,
						R.array.Radio252373_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio252373_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio252373.this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColor take the toolbar theme's text color.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// A delayed ad load fills the same content ad container as onCreate.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Radio252373.this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252373_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves what onCreate restores. The dialog's scroll offset is read from the live ScrollView
	 * only while the dialog is showing, and otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:   // Track info
				// Fills the dialog built in onCreateDialog. A missing title shows
				// track_has_no_title. Each of the other five sections shows its heading, divider
				// and text only when its text is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title;
					title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					title = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (title != null)
						{
							title.setText(trackInfoArtist);
							title.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (title != null)
							title.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					title = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (title != null)
						{
							title.setText(trackInfoAlbum);
							title.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (title != null)
							title.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					title = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (title != null)
						{
							title.setText(trackInfoYear);
							title.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (title != null)
							title.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					title = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (title != null)
						{
							title.setText(trackInfoShoutcast);
							title.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (title != null)
							title.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					title = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (title != null)
						{
							title.setText(trackInfoDescription);
							title.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.
									findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog has laid out its
								// content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (title != null)
							title.setVisibility(View.GONE);
					}
				}
				break;
			// The fetch starts each time the progress dialog is prepared. A live stream uses
			// StreamInfoTask2 unless its uri last failed, in which case the item is shown without
			// statistics. An asset uses AssetInfoTask, and anything else uses StreamInfoTask.
			// Results reach showTrackInfo through the handler.
			case 3:   // Getting info
				if (pendingAudioItem != null)
				{
					if (pendingAudioItem.type.isLiveStream())
					{
						if (hasNewHtml(pendingAudioItem.uri))
						{
							final AudioItem audioItem = pendingAudioItem;
							pendingAudioItem = audioItem;
							final StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2()
							{
								@Override
								public void onStreamStats(final StreamStats info)
								{
									pendingTask = null;
									if (handler != null)
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfo(audioItem, info);
											}
										});
								}

								@Override
								public void onError(String uri, int code)
								{
									// Only IO and parse errors record the uri, so the next request
									// for it skips the fetch and shows the item without
									// statistics.
									if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
										lastBadHtml = uri;
									pendingTask = null;
									pendingAudioItem = null;
									removeDialog(3);
									Toast.makeText(Radio252373.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(listener);
							pendingTask = task;
							task.execute(audioItem.uri);
						}
						else
							showTrackInfo(pendingAudioItem, StreamStats.empty());
					}
					else
					{
						final AudioItem audioItem = pendingAudioItem;
						pendingAudioItem = audioItem;
						final TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								pendingTask = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(audioItem, info);
										}
									});
							}
						};
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try
							{
								String fromUri = audioItem.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// With folder "f" and uri "a", the asset opened is "f/a". With no
								// folder, the uri is used as is.
								if (folderName != null && !"".equals(folderName))
									fromUri = folderName + '/' + fromUri;
								final AssetFileDescriptor afd = getAssets().openFd(fromUri);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the item's own details are still
								// shown without tags.
								e.printStackTrace();
								pendingTask = null;
								pendingAudioItem = null;
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(audioItem, StreamStats.empty());
										}
									});
							}

						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else if (handler != null)
				{
					// Without a pending item there is nothing to fetch. The removal is posted so
					// it runs after the current showDialog call returns.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		//noinspection SwitchStatement
		switch (id)
		{
			case 2:   // Track info
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:   // Getting info
				// Cancelling the progress dialog cancels the fetch, and removeDialog makes the
				// next showDialog(3) build a fresh dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Nothing is cleared when no task is running, for example after an asset
						// open failure has already cleared it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestWriteSettingsPermission. If access was granted, the
		// stored job continues to the storage permission step. Otherwise the job is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1)
						setRingtoneWithPermission(pendingRequestCode, pendingPosition);
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		// Every result also reaches the superclass, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		boolean handled;
		switch (id)
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// Saves the scroll position before the playlist is rebuilt so the list can return
				// to it.
				saveListPosition();
				expandPlaylist();
				final String eventName = getEventName();
				final String methodName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			// Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
			// uri for remote items. Without a current service track it describes the playlist's
			// current item. Empty text falls back to the app name.
			case R.id.share:
			{
				String messageToShare = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 &&
							!statusText.equals(getString(R.string.no_track)))
						messageToShare = getString(R.string.listening_to, statusText);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (messageToShare.length() > 0)
							messageToShare = messageToShare + " ";
						messageToShare = messageToShare + currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					final int current = playlist.getCurrentIndex();
					if (current != -1)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						messageToShare = describeItem(currentItem);
					}
				}
				if (messageToShare.length() == 0)
					messageToShare = getString(R.string.listening_to,
							AppInfo.getAppName(this, defaultColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageToShare);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items report not handled after switching modes, so the superclass also
				// receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Radio252373.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Plays the playlist's current index, or 0 when there is no playlist. The
					// service receives the playlist first.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio252373.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);
					final String eventName = getEventName();
					final String methodName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio252373.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Radio252373.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist it moves tracks itself. Otherwise only
				// the local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio252373.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(
							Radio252373.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio252373.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Radio252373.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager with a playlist carrying the name, modes and owner, then asks it to expand
	 * the resource arrays and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh indicator shows until then.
	 */
	private void expandPlaylist()
	{
		final Intent intent;
		intent = new Intent("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio252373_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252373/radio_playlist_33";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The playlist is handed over through a static setter before the service is started, so it
		// is in place when the EXPAND intent arrives.
		Radio252373_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio252373_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio252373_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio252373_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio252373_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
				"Radio252373_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist()
	{
		final Intent intent;
		intent = new Intent("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.action.SAVE", null,
				this, Radio252373_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
				"Radio252373_playlist.json");
		// The manager saves whatever playlist it holds, so this activity's playlist is set first.
		Radio252373_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is looked up on first use and cached in the field that the blinker and
	 * progress loop also use.
	 */
	private void setTimeText(String s)
	{
		if (timeCurrentView == null)
			timeCurrentView =
					(TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	/**
	 * Refreshes the elapsed time and, when a seek bar exists, its progress. It re-posts itself
	 * every 1000 ms only while the service is playing, so the loop ends by itself on pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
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
					final int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Acts only when the service is playing this playlist. The title is refreshed only when the
	 * cached title view was cleared. Callbacks are removed before posting so at most one progress
	 * loop runs.
	 */
	private void updatePlaybackDisplay()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String timeText;
				if (position != -1)
					timeText = TimeFormatter.format(position);
				else
					timeText = "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			updateControlVisibility(audioService.isPlaying());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Pins the share item to the toolbar. The refresh item is kept only when needRefresh is set,
	 * and it is remembered for showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays an indicator request made before the menu existed.
			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds the audio service unless a bind is bound or pending, registers
	 * the three local receivers, then refreshes the display from the service.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binding with auto-create starts the service if needed. The START intent carries
			// player type 3.
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
					null, Radio252373.this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter =
					new IntentFilter(
							"com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(
						audioServiceReceiver, audioServiceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
					new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter =
					new IntentFilter(
							"com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);
		}

		updatePlaybackDisplay();
	}

	/**
	 * Codes 1 to 3 match setRingtoneWithPermission, and pendingPosition holds the track position. The
	 * pending pair is cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
	 * new expansion, SAVED reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status =
					Radio252373_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position on every pause, so restoreListPosition has a recent value.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache scan, stops the blinker, unbinds, unregisters the receivers and stops the progress
	 * loop. View fields are cleared so the next start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable &&
				!Radio252373_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinker != null)
		{
			blinker.stop();
		}
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A color of -1 leaves the controls background unchanged. Inside this method toolbarColor is
	 * the parameter, and the field is reached as this.toolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int toolbarColor)
	{
		if (color != -1)
		{
			this.toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(toolbarColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * False for a null uri or for the uri whose last fetch failed.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Updates statusText first so the text is saved even when the view is not found.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	/**
	 * -1 means no pending job. The permission helpers set the pair, and onActivityResult and
	 * onRequestPermissionsResult consume or clear it.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Null until serviceConnection connects. Nearly every playback path checks it first.
	 */
	private AudioService audioService;
	/**
	 * On connect, the shared "audio_cache.dat" is preloaded before switching to this activity's
	 * own cache file. Disconnecting clears only the bound flag and the loader, and leaves the
	 * service reference in place.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					audioCacheService =
							(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
					cacheBound = true;

					audioCacheService.preload("audio_cache.dat");

					audioCacheService.switchTo("Radio252373_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					cacheBound = false;
					cacheLoader = null;
				}
			};

	/**
	 * On connect: refreshes the display and starts blinking if this playlist is paused. A service
	 * with an empty playlist receives this one. A service on the same playlist has its instance
	 * adopted, so both share one index and state. A different non-empty playlist is left alone.
	 * Pending auto-play then runs.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
					serviceBound = true;

					updatePlaybackDisplay();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}

					if (playlist != null && audioService != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
						else if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.
									getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							playFirstOnConnect = false;
						}
						else if (playFirstOnConnect)
						{
							playTrack(0);
							playFirstOnConnect = false;
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					// Only the flag is reset. audioService keeps its last reference.
					serviceBound = false;
				}
			};

	private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. Task callbacks use it to reach
     * the UI.
     */
    private final Handler handler = new Handler();

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist while
	 * keeping the current repeat and shuffle modes. NOT_LOADED starts an expansion. An ERROR with
	 * ERROR_EXPANDING hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action))   // Loaded the standard playlist from storage
			{
				// Computed before the playlist is replaced. It is also true when the service has
				// no playlist at all.
				boolean alreadyPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Captured here because the assignment below overwrites the playlist these modes
				// come from.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio252373_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// Only the loaded path saves straight away. An expansion was already asked to
					// save after expanding.
					savePlaylist();
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackDisplay();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action))   // Standard playlist not in storage
				expandPlaylist();
			else if ("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action))   // Expanded the standard playlist
			{
				boolean alreadyPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio252373_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The indicator is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252373.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra(
						"com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback does not change these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString =
						intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState, because valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the pause button, takes the title from the service, stops
					// blinking and resets the time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControlVisibility(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopped resets progress and time, shows play and clears the title, unless
					// the title already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControlVisibility(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackDisplay();
						updateControlVisibility(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts blinking the elapsed time.
					case Paused:
						updateControlVisibility(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play state indicators update.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is updated only if it was found earlier. The time text is updated
				// either way.
				if (seekBar != null)
				{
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
				// An empty text shows no_track. While the service is stopped, a new text blanks a
				// real title instead of replacing it.
				String value = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				if (value == null || value.length() == 0)
					value = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					value = "";
				setTrackTitle(value);
			}
			else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action) &&
					"com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio252373 activity;

		/**
		 * Runs on a background thread. With a bound audio service it reconciles both cache flags
		 * and play states. Without one it reconciles only the flags. It returns whether any entry
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist taskPlaylist = activity.playlist;
			boolean changed = false;
			if (taskPlaylist != null && activity.audioCacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the current playlist, items are compared against AudioItem.empty()
					// instead of a playing item.
					final AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks for cancellation before each track, so onStop can end it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null)
							continue;
						String uri = trackItem.uri;
						boolean isCurrentItem = trackItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasEntry(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								// A cached flag is dropped when caching is off or the file
								// is gone. A DOWNLOADED entry becomes cached when its file exists,
								// otherwise it is reset to NONE.
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are queued again only while auto-download is on, and
							// never for live streams or non-cacheable items.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									activity.audioCacheService.download(trackItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves the
						// entry untouched.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									playState = CacheItem.CacheState.STREAMING;
								else
									playState = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
								playState = CacheItem.CacheState.PAUSED;
							else
								continue;
							activity.audioCacheService.setState(uri, playState);
							changed = true;
						}
					}
				}
				else
				{
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null)
							continue;
						String uri = trackItem.uri;
						if (activity.audioCacheService.hasEntry(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								// A cached entry whose file is still valid needs no change, so the
								// loop moves on without marking a change.
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
