/*
 * Runs the radio playlist screen. It lists tracks in a RecyclerView, drives playback in
 * AudioService through start intents and a binding, and keeps the list in step with
 * Radio252450_PlaylistManager, which loads, expands and saves it and replies with local
 * broadcasts. onCreate either builds the list from resource arrays or asks the manager for it.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. The playlist and audioService fields are the state shared by the click, menu,
 * broadcast and connection handlers.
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
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so row taps arrive in onItemClick and row
 * menus in onCreateItemContextMenu.
 */
public class Radio252450 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Context menu item groups
	private static final int MENU_GROUP_RINGTONE = 1,
			MENU_GROUP_NOTIFICATION = 2,
			MENU_GROUP_ALARM = 3,
			MENU_GROUP_SHARE = 4,
			MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
			MENU_GROUP_DOWNLOAD = 12,
			MENU_GROUP_CANCEL_DOWNLOAD = 13,
			MENU_GROUP_PLAY_ITEM = 14,
			MENU_GROUP_PLAY_ITEM2 = 15,
			MENU_GROUP_PAUSE = 16,
			MENU_GROUP_STOP = 17,
			MENU_GROUP_CLEAR_CACHE = 18,
			MENU_GROUP_DELETE_FROM_CACHE = 19,
			MENU_GROUP_TRACK_INFO = 6;

	// Pending permission request and the track it is for
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this carries a ringtone request across the settings screen,
	 * the rationale dialog and the runtime permission callback. -1 in either field means nothing
	 * is pending, and each outcome path resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from AppInfo once, and
	 * the share fallback text passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers below.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart registers only when
	 * the field is null, and onStop unregisters and nulls it, so repeated start/stop cycles never
	 * register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// ----------------------------------------------------------------------------------------------------------------
	// Preferences
	// ----------------------------------------------------------------------------------------------------------------
	private SharedPreferences getPrefs()
	{
		// Holds REPEAT_MODE and PLAYLIST_MODE as written by setRepeatMode and setPlaylistMode. It
		// is a separate file from getPreferences, which stores the list scroll position and
		// current track.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	// ----------------------------------------------------------------------------------------------------------------
	// Media controls
	// ----------------------------------------------------------------------------------------------------------------
	private ImageButton playButton;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them. All three
	 * buttons are looked up lazily, so a layout without them leaves the fields null and the click
	 * wiring is skipped.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set in onCreate and dereferenced without null checks in several handlers (context menu,
	 * prev/next, playTrack, the state receiver), so those paths require the layout to contain
	 * R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// ----------------------------------------------------------------------------------------------------------------
	// Options menu
	// ----------------------------------------------------------------------------------------------------------------
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found. It is saved and restored with the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set true whenever the playlist
	 * is expandable and restored from instance state.
	 */
	private boolean needRefresh;
	private boolean shareMenuShown = true;

	// ----------------------------------------------------------------------------------------------------------------
	// Track info
	// ----------------------------------------------------------------------------------------------------------------
	private View trackInfoView;
	/**
	 * The item whose info is being fetched for the wait dialog (id 3). It is saved as the
	 * "GettingTrackInfo" parcelable, and onCreate treats a restored item as a fetch in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Uri of the last live stream whose stats request failed with an I/O or parse error. isNewHtml
	 * compares against it so that stream is not queried again; it is written from the task
	 * callback, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog (id 2) is on screen; its OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Text sections of the track info dialog. fillTrackInfo writes them, onPrepareDialog(2) shows
	 * each non-empty one, and they round-trip through the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoDescription,
			trackInfoShoutcast;
	/**
	 * The fetch currently running for the wait dialog. It is cancelled in onDestroy and when the
	 * wait dialog is cancelled, and cleared when a result or error arrives.
	 */
	TrackInfoTask trackInfoTask;
	private Playlist playlist;
	private TrackInfoLoader pendingLoader;

	/**
	 * Looked up lazily in resetSeekBar and cleared in onStop. While it is null, progressUpdater
	 * and the position broadcast update only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved as "StatusText" and restored in onCreate.
	 */
	private String statusText;
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the shown text
	 * instead of queueing a new toast per tap.
	 */
	private Toast toast = null;

	// ----------------------------------------------------------------------------------------------------------------
	// Theme colors
	// ----------------------------------------------------------------------------------------------------------------
	private int toolbarColor;
	/**
	 * Starting tint for the controls; applyToolbarColor replaces it with the theme text color or
	 * the toolbar swatch color.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	// ----------------------------------------------------------------------------------------------------------------
	// Audio and cache service
	// ----------------------------------------------------------------------------------------------------------------
	private AudioService audioService;
	/**
	 * serviceBound follows the ServiceConnection callbacks, while bindRequested is set before
	 * bindService so a second onStart or playTrack does not bind again before onServiceConnected
	 * arrives. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// ----------------------------------------------------------------------------------------------------------------
	// Ringtone/notification/alarm items
	// ----------------------------------------------------------------------------------------------------------------
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both which context menu entries appear and whether onContextItemSelected
	 * acts on them; the initial values here leave sharing enabled and the three sound entries off.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * True when the track resources need expanding by the playlist manager. It decides between
	 * asking the manager and building the list in place, and whether onStop and onRestart talk to
	 * the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and the service is idle, the first track is played once the list and service are
	 * ready; refreshList and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Null until cacheConnection connects. The download and delete actions fall back to starting
	 * AudioCacheService with intents while it is null; cancel and clear-size act only with a bound
	 * service.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// ----------------------------------------------------------------------------------------------------------------
	// Blink handling
	// ----------------------------------------------------------------------------------------------------------------
	private boolean timeBlinkVisible = false;
	/**
	 * Blinks the time text while playback is paused: each tick applies the flag and then flips it.
	 * With the flag starting false, the first tick hides the text, the second shows it, and so on.
	 */
	private BlinkTimer blinkHandler =
			new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						// stopBlinking forces VISIBLE afterwards, so a blink stopped between ticks
						// does not leave the time hidden.
						currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						timeBlinkVisible = !timeBlinkVisible; // toggle
					}
				}
			});

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	// ----------------------------------------------------------------------------------------------------------------

	private int autoPlayTrack = -1;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * These fixed answers configure this screen: no album art, time and title shown, cache off,
	 * and repeat kept from the current list (off without one).
	 */
	private static boolean hasAlbumArt()
	{
		return false;
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	private static boolean hasTitleDisplay()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * For example, with no playlist or a playlist whose repeatMode is null, the result is OFF;
	 * otherwise the list's own mode is kept.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private static String formatPosition(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list; maxAgeMilliseconds is passed
	 * through as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.LOAD",
				null, this, Radio252450_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252450_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Each entry uses its group id as the action and the row position as its item id;
	 * onContextItemSelected decodes the pair, so the position must survive unchanged in the item
	 * id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist == null)
			return;

		// An invalid index leaves the menu empty rather than adding entries that point at no row.
		if (!playlist.isValidIndex(pos)) // bounds check
			return;

		AudioItem item = playlist.getItem(pos);
		if (item != null)
		{
			// Track info is offered only when the row has an item; without one only the generic
			// header is set, and the remaining entries still depend on the allow flags.
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, pos,
					0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Create and add submenu items
		if (ringtoneAllowed && hasTelephony())
			menu.add(MENU_GROUP_RINGTONE, pos,
					0, R.string.audio_context_menu_ringtone); // groupid, itemId, order, title
		// Only the ringtone entry also requires telephony; notification and alarm sounds depend on
		// their flags alone.
		if (notificationAllowed)
			menu.add(MENU_GROUP_NOTIFICATION, pos,
					0, R.string.audio_context_menu_notification_sound); // groupid, itemId, order, title
		if (alarmAllowed)
			menu.add(MENU_GROUP_ALARM, pos,
					0, R.string.audio_context_menu_alarm_sound); // groupid, itemId, order, title
		if (shareAllowed)
			menu.add(MENU_GROUP_SHARE, pos,
					0, R.string.audio_context_menu_share); // groupid, itemId, order, title
	}

	/**
	 * The request is stored in the pending fields first, so the dialog callbacks and
	 * onRequestPermissionsResult can pick it up later. The request code is the menu group id,
	 * which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the storage permission the sound is set only after the system reports a grant;
		// with it the sound is set at once in the else branch.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			final String rationaleMessage =
					getString(R.string.file_save_permission_request);
			final DialogInterface.OnClickListener dialogListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK requests the permission with the stored request code; Cancel or
							// any other button clears the pending request so a later result cannot
							// act on a stale track index.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio252450.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						} // onClick
					};
			// Dismissing the rationale dialog without a button also clears the pending request.
			final DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};

			// When the system says a rationale is due (the user denied before), the explanation is
			// shown first and the request happens only on OK; otherwise the permission is
			// requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission again.
				showConfirmDialog(rationaleMessage, dialogListener, cancelListener);
			}
			else
			{
				// Request the permission. The result will be received in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(Radio252450.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			// duplicate onRequestPermissionsResult behavior.
			int ringtoneType;
			// Same mapping as onRequestPermissionsResult: for example MENU_GROUP_NOTIFICATION (2)
			// becomes RingtoneManager.TYPE_NOTIFICATION. Codes other than the three sound groups
			// do nothing.
			switch (requestCode)
			{
				case MENU_GROUP_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, ringtoneType);
					break;

				case MENU_GROUP_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, ringtoneType);
					break;

				case MENU_GROUP_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, ringtoneType);
					break;

				default:
					break;
			} // switch

			// Cleared after acting, so a later onActivityResult cannot replay this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart through the which argument; a
	 * back-press dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the sound menu groups passed to requestPermissions; any other code
	 * goes to the superclass. An empty grantResults array, as when the request is interrupted,
	 * sets nothing. The pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults)
	{
		int ringtoneType;
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
				// The track comes from pendingTrackIndex, stored before the request, because the
				// permission result carries no track.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;

			case MENU_GROUP_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // switch

		// Reset regardless of the outcome, so a denied or foreign request leaves no pending track
		// behind.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 the WRITE_SETTINGS check is skipped and the answer is true; from API 23 the
	 * system's per-app switch is consulted.
	 */
	private boolean canWriteSettings()
	{
		// Query the system for the WRITE_SETTINGS permission status.
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Shows a rationale whose OK button opens the system screen for granting WRITE_SETTINGS to
	 * this package. The result comes back in onActivityResult, which re-checks the permission and
	 * continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String rationaleMessage =
				getString(R.string.write_settings_permission_request);
		// Must match the request code checked in onActivityResult.
		final int requestWriteSettingsCode = 50;

		final DialogInterface.OnClickListener dialogListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Targets this package's own entry in the system settings list.
								intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(intent, requestWriteSettingsCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					} // onClick
				};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(rationaleMessage, dialogListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; the permission is re-queried with canWriteSettings,
		// because only the switch state matters after the settings screen closes.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set; the flow then continues into the storage
				// permission step, so a sound is set only after write-settings, then storage, then
				// setAsRingtone.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Context menu callbacks
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the parameters
		int groupId = item.getGroupId();
		// The item id is the row position chosen in onCreateItemContextMenu.
		int pos = item.getItemId();

		// -1 is not a valid row, so the event is passed on unhandled.
		if (pos == -1) // something went wrong
			return super.onContextItemSelected(item);

		// Process the selected menu item
		switch (groupId)
		{
			// Stores the item and shows the wait dialog (id 3); onPrepareDialog for that id starts
			// the actual fetch using trackInfoItem.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					if (track != null)
					{
						trackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			}

			// Each of the three sound entries checks its flag, then the write-settings permission,
			// then hands over to the storage permission step in setRingtoneWithPermission.
			case MENU_GROUP_RINGTONE:
			{
				// Ringtone (for compatible devices)
				if (ringtoneAllowed)
				{
					// Without write-settings the request detours through the system settings
					// screen and resumes in onActivityResult with the same group and position.
					if (!canWriteSettings())
					{
						// permission denied...
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, pos);
					}
					else
						setRingtoneWithPermission(MENU_GROUP_RINGTONE, pos);
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION:
			{
				// Notification
				if (notificationAllowed)
				{
					if (!canWriteSettings())
					{
						// permission denied...
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, pos);
					}
					else
						setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, pos);
				}
				break;
			}

			case MENU_GROUP_ALARM:
			{
				// Alarm
				if (alarmAllowed)
				{
					if (!canWriteSettings())
					{
						// permission denied...
						requestWriteSettingsPermission(MENU_GROUP_ALARM, pos);
					}
					else
						setRingtoneWithPermission(MENU_GROUP_ALARM, pos);
				}
				break;
			}

			// Share builds the text from the row's item, falls back to the app name when the text
			// is empty, and starts a plain-text ACTION_SEND; a missing list or item shows a toast
			// instead.
			case MENU_GROUP_SHARE:
				// Share
				if (shareAllowed)
				{
					Intent share = null;
					if (this.playlist != null)
					{
						AudioItem selection = this.playlist.getItem(pos);
						if (selection != null)
						{
							String text = buildListeningText(selection);
							// buildListeningText returns the formatted listening_to string, so
							// this fallback applies only when that result is empty.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (share != null)
					{
						startActivity(share);
					}
				}

				break;

			// Download-and-play wraps a PLAY intent for AudioService in a PendingIntent and hands
			// it to the cache service, which fires it once the track is cached. The play intent
			// carries the row index, player type, playlist id, manager action prefix and, when
			// present, the title.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(pos);
					if (track != null)
					{
						// Only downloadable items that are not live streams can be cached; other
						// rows are ignored silently.
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							// Ask the cache item to automatically play when cached
							int requestCode = RequestCodes.next();

							// Local copy of the field, so the extras below read one consistent
							// list.
							Playlist playlist = this.playlist;
							String title = track.title;

							// Create the intent to start playback
							Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
									Radio252450_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);

							// Setup an intent to reload the playlist if necessary
							Intent loadIntent =
									Radio252450_PlaylistManager.createLoadIntent(this, "Radio252450_playlist.json");

							// A second PendingIntent starts a load of the saved playlist file.
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// the system does not match them to an existing PendingIntent with the
							// same code and intent and reuse it.
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent,
											0));

							// The autoplay PendingIntent uses requestCode, taken from
							// RequestCodes.next() before the other one was requested.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service takes the download directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent carrying the
								// uri, the autoplay flag and the autoplay PendingIntent.
								if (this.cacheService != null)
									this.cacheService.startDownload(track.uri,
											false, true, autoplayIntent);
								else
								{
									intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			// Plain download follows the same split between direct call and start intent, with
			// AUTOPLAY false and no PendingIntent.
			case MENU_GROUP_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(pos);
					if (track != null)
					{
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							Intent intent;
							if (this.cacheService == null)
							{
								intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
								this.cacheService.download(track.uri);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it this entry does nothing.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					if (this.cacheService != null)
					{
						AudioItem track = this.playlist.getItem(pos);
						if (track != null)
						{
							this.cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			}

			// Both play groups lead to the same playTrack call.
			case MENU_GROUP_PLAY_ITEM:
				// Intentional fall through
			case MENU_GROUP_PLAY_ITEM2:
			{
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause acts only when the service holds this screen's list and the row is its current
			// track; autoplay is switched off before the pause action is sent.
			case MENU_GROUP_PAUSE:
			{
				if (this.audioService != null)
				{
					if (this.playlist != null)
					{
						// isSamePlaylist decides list identity here and in the other service
						// checks, not reference equality.
						boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (isPlayingPlaylist)
						{
							boolean isCurrentTrack = this.playlist.isCurrentIndex(pos);
							if (isCurrentTrack)
							{
								// The player type value 3 is the one this screen sets on the
								// service and in its intents everywhere.
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								Intent intent = new Intent(this.audioService.getPauseAction(),
										null, this, this.audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			}

			// Stop follows the same conditions as pause and sends the stop action instead.
			case MENU_GROUP_STOP:
			{
				if (this.audioService != null)
				{
					if (this.playlist != null)
					{
						boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						if (isPlayingPlaylist)
						{
							boolean isCurrentTrack = this.playlist.isCurrentIndex(pos);
							if (isCurrentTrack)
							{
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								Intent intent = new Intent(this.audioService.getStopAction(),
										null, this, this.audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			}

			// Clearing the cache of the row being played stops playback first, then sets its
			// cached size to 0; for other rows only the size is reset. The rows are redrawn when
			// either branch ran.
			case MENU_GROUP_CLEAR_CACHE:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean notify = false;
					// Both conditions are needed: the service must hold this list and the row must
					// be its current index.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.cacheService != null)
							this.cacheService.setSize(this.playlist.getUri(pos), 0);
						notify = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setSize(this.playlist.getUri(pos), 0);
						notify = true;
					}

					// notify is set in both branches, so the rows are redrawn after any size
					// change or stop.
					if (notify)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Delete uses the bound cache service when available, otherwise a DELETE intent with
			// the track uri.
			case MENU_GROUP_DELETE_FROM_CACHE:
			{
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(pos);
					if (track != null)
					{
						if (this.cacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
							startService(intent);
						}
						else
							this.cacheService.delete(track.uri);
					}
				}
				break;
			}

			// Unknown groups go to the superclass; handled groups fall out of the switch and
			// return true.
			default:
				return super.onContextItemSelected(item);
		}

		// Reached by every handled group, including those whose flag check or lookup did nothing,
		// so the event counts as consumed either way.
		return true;
	}

	/**
	 * Saves through the playlist manager service under the same file name that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		// Request the playlist manager to save the playlist
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.SAVE",
				null, this, Radio252450_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252450_playlist.json");

		// The manager reads the list from this static holder, so it is set before the SAVE request
		// is started and the request finds the current list when it runs.
		Radio252450_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Returns "radio_event", the lower-cased type name with a suffix.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Same string resource as the toolbar title set in onCreate.
		return getString(R.string.Radio252450_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls are inflated before the buttons are looked up, the RecyclerView
	 * is set up before any refreshList call, and saved state is read before deciding how to load
	 * the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252450_activity_title);

		// The stub in audio_main is filled with the radio controls layout; if inflating yields
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id from the inflated layout's root instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The button fields may already hold views, so each is looked up only when null and wired
		// only when found.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null)
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		// Fixed size tells the RecyclerView that content changes do not resize it, so adapter
		// updates skip a full layout pass.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Read once; a value already set is kept.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// Whether a track info dialog was showing or being prepared
		boolean gettingTrackInfo;
		// Restores the track info, status text, refresh flags and expandability so a recreated
		// screen continues where it stopped.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was running, so gettingTrackInfo becomes true
			// even if no info dialog was showing.
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				gettingTrackInfo = true;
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
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the screen does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every creation, so a fresh launch needs an explicit autoPlayTrack to start
		// playing.
		this.autoPlayPending = false;

		// If the manager is idle, an expandable list is requested from it and a fixed list is
		// built here from the resource arrays. If the manager is busy, its result arrives by
		// broadcast and only the flags and progress indicator are set.
		if (!Radio252450_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252450_track_types,
					R.array.Radio252450_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// For example a fresh launch with no info dialog asks for DAY_IN_MILLIS
				// (86,400,000 ms); a recreation with track info showing or pending passes 0L.
				loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Builds the list from four parallel resource arrays with automatic loading, the
				// current shuffle mode and repeat off, then shows it at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio252450/radio_playlist_79";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio252450_track_files,
						R.array.Radio252450_track_titles,
						R.array.Radio252450_track_descriptions,
						R.array.Radio252450_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a recreation these flags were restored from the bundle; only a fresh launch
			// recomputes them.
			if (savedInstanceState == null)
			{
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio252450_track_types, R.array.Radio252450_track_files);
			}
			if (Radio252450_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Captures the current rotation; the display may be null, in which case rotation stays -1.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			this.rotation = defaultDisplay.getRotation();

		// -1 makes applyToolbarColor use the toolbar theme's text color until onToolbarSwatchReady
		// supplies a swatch color.
		applyToolbarColor(-1);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the track info task, if active
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id; unknown ids do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		// Null views are ignored so getId below cannot fail.
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play needs the bound service: it gets this list and the play action with the list's
			// current index, or index 0 when there is no list.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
						playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				this.startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop send their actions only when the service is bound; otherwise the tap
			// has no effect.
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list it moves the track; otherwise only the list's own
			// cursor moves and the rows are redrawn to show it.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				// Move back manually
				if (this.playlist != null)
				{
					// Moving the cursor here does not start playback; the next play uses the new
					// current index.
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				// Advance manually
				if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceMode.MANUAL); // advance the playlist
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) // on icon
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode, including null, switches to
			// SHUFFLE-off, that is SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The fallback returns OFF when
			// there is no list, so the switch gets a non-null value.
			Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
					? this.playlist.repeatMode : getDefaultRepeatMode();
			switch (repeatMode)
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

	/**
	 * True only when the service is bound, this screen has a list and the service's list is the
	 * same list by isSamePlaylist; the broadcast receiver and transport buttons use it as their
	 * gate.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlaying = false;

		if (this.audioService != null && this.playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			isPlaying = this.playlist.isSamePlaylist(servicePlaylist);
		}

		return isPlaying;
	}

	/**
	 * The view is looked up lazily; a layout without it makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);

		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * The text is recorded in statusText before the view lookup, so it is saved even when no title
	 * view exists.
	 */
	private void setTrackTitle(String title)
	{
		// A null argument is stored as is, and onCreate restores a title only when the saved text
		// is non-null.
		this.statusText = title;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);

		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	/**
	 * Brings the controls up to date with the service, but only when the service holds this list;
	 * a service that is not yet connected returns at once, and onServiceConnected calls this again
	 * later.
	 */
	private void syncPlaybackState()
	{
		if (this.audioService == null)
			return;

		if (isPlayingPlaylist())
		{
			if (this.audioService.hasCurrentTrack())
			{
				// The title is re-read only when the view field is null, as after playTrack or
				// onStop clear it; otherwise broadcasts keep it current.
				if (this.trackTitleView == null)
					setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				// -1 means the service has no position, shown as "0:00".
				String positionText = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(positionText);
				if (this.audioService.isPlaying())
				{
					if (this.currentTimeView != null)
					{
						// Removing first keeps a single updater loop running even when this method
						// runs repeatedly.
						this.currentTimeView.removeCallbacks(this.progressUpdater);
						this.currentTimeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Runs once a second while the service is playing: it reads the position, updates the seek bar
	 * when present and the time text, then reposts itself; once playback stops it does not repost,
	 * which ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				String positionText;
				int position;
				// With a seek bar the progress and time are updated; without one only the time
				// text, which is the reduced control layout.
				if (seekBar != null)
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = formatPosition(position);
						setCurrentTimeText(positionText);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Repeat the process
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					// Reduced controls shown
					hasTimeDisplay();
					// -1 from the service shows as "0:00".
					position = audioService.getPosition();
					if (position != -1)
					{
						positionText = formatPosition(position);
						setCurrentTimeText(positionText);
					}
					else
						setCurrentTimeText("0:00");
					// Repeat the process
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * A true argument is downgraded to false when the service is playing another list, so this
	 * screen shows play for a list it is not playing. Play and pause always end up with opposite
	 * visibility.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// If isPlaying is true, ensure that it's in fact for the current list
		if (isPlaying)
			isPlaying = isPlayingPlaylist();

		// Lazy lookup, as in onCreate, so the method works after onStop-era view resets too.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (isPlaying)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (isPlaying)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the timer and forces the time text visible so a blink stopped mid-cycle does not leave
	 * it hidden; nothing happens while the time view has not been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			// Restores visibility that the blink runnable may have set to INVISIBLE.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkHandler != null)
			blinkHandler.start();
	}

	/**
	 * Resets the seek bar, looking it up when needed, and the time text to "0:00".
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty path, and a file at the path the cache
	 * service maps it to.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a new list to the service. If the service's list is not equal to ours but is the same
	 * list as the new one, the current track is carried over; if it is a different list, the
	 * service is left alone and the method returns. The service's state is copied into the new
	 * list before the handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Lists equal to this screen's list skip the index carry-over and only copy the
				// state.
				if (!servicePlaylist.equals(this.playlist))
				{
					// A service playing some other list keeps it; the early return also skips
					// setPlaylist below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is reused when it still points at the item the
					// service is playing. Otherwise the playing item is searched in the new list
					// by identity, then by uri. For example index 4 holding X while Y plays gives
					// newPlaylist.indexOf(Y), or indexOfUri(Y.uri), or -1 if Y is absent.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copied so rows drawn from the new list show the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service held no list, in which case the new list is simply
			// handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the audio service's local broadcasts; everything is ignored unless the service is
	 * playing this screen's list, so another screen's playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts if we're not playing the current list
			if (!isPlayingPlaylist())
				return;

			// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws for
			// an unknown name or null.
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// The parsed state chooses how the title, buttons, blink and position are reset
				// below.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title and the pause button, ends any blink and
					// resets the position to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the position, shows play, ends the blink and blanks the title
					// unless it is the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Wipe the status text unless it's No track
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						// The no-track text is kept so the title area does not go empty when
						// nothing is loaded.
						break;

					// Playing re-syncs with the service, which also restarts the once-a-second
					// progress loop.
					case Playing:
						hasAlbumArt();
						hasTimeDisplay();
						syncPlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position but blinks the time to signal the pause.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				} // switch

				// Every state change redraws the rows so per-row state indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
			{
				// With a seek bar both progress and time move; without one only the time text. A
				// missing extra reads as position 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
				}
				else // reduced controls are shown
				{
					hasTimeDisplay();
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatPosition(position));
				}
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				hasTitleDisplay();
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						// While the service is stopped a new text blanks the title unless the
						// title currently shows the no-track text, matching the Stopped handling
						// above.
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								String tempStatus = getString(R.string.no_track);
								if (!statusText.equals(tempStatus))
									nowPlayingText = "";
							}
						}
					}
				}
				// The chosen text goes through setTrackTitle, so it is also kept in statusText.
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. Loaded and expanded lists replace this screen's
	 * list, keep the current repeat and shuffle modes, sync the service and redraw; a missing
	 * saved list triggers an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service follows this list unless it holds another one
				boolean isPlayingPlaylist = true;
				// Evaluated before the list is replaced, so it describes the previous list: true
				// when the service is bound and holds either no list or the same list as before.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					isPlayingPlaylist = false;

				// Both modes are read from the old list before it is replaced, since
				// getDefaultRepeatMode and getPlaylistMode read the playlist field.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded list is passed through the manager's static holder, not the intent.
				Playlist loadedPlaylist = Radio252450_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Assigned before syncServicePlaylist because that method compares the
					// service's list against this field.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the playing track's index into the new list when
					// the service holds the same list.
					syncServicePlaylist(playlist);

					refreshList();

					// Saved straight away so the copy on file carries the modes applied here.
					savePlaylist();

					// When the service followed the old list it is given the new object, so both
					// share one list.
					if (isPlayingPlaylist)
					{
						// Sync the audio service with the newly loaded list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					hasAlbumArt();
					hasTimeDisplay();
					syncPlaybackState();
					// The blink restarts here because the new list may be the one the service has
					// paused.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service follows this list unless it holds another one
				boolean isPlayingPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					isPlayingPlaylist = false;

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252450_PlaylistManager.getCurrentPlaylist();
				// Unlike the loaded case there is no save here; expandPlaylist asks the manager to
				// save after expanding.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					// As in the loaded case, a service that followed the old list is moved to the
					// new one.
					if (isPlayingPlaylist)
					{
						// Sync the audio service with the newly loaded list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				// The expansion is over whether or not a list arrived, so the progress indicator
				// is collapsed in both cases.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant when present; a missing
				// extra is ignored.
				String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING ends the progress indicator; other statuses are left as
					// they are.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					} // switch
				}
			}
		}
	}

	/**
	 * Calls isCacheEnabled on each broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Sets the row as this list's current index, then asks the service to play it. Nothing is sent
	 * when the adapter has no item at that position or the service is not bound yet.
	 */
	private void playTrack(int position)
	{
		// Set the playlist position
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);

		// Get the selected audio item to play
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The item comes from the adapter, which shows this screen's list.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		// The service receives this list and a play action with the row index, with autoplay
		// switched off first.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the cached view makes the next syncPlaybackState re-read the now-playing
			// title.
			this.trackTitleView = null; // will force a view refresh

			// When not yet bound, binding with the same intent leads to onServiceConnected, which
			// syncs; when bound, the controls are synced here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioConnection,
						BIND_AUTO_CREATE);
			}
			else
				syncPlaybackState();
		}
	}

	/**
	 * Asks the manager to expand the track resources into a list. An empty list carrying the name,
	 * modes and owner is placed in the manager's holder first, then the resource ids and file name
	 * are sent; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio252450_PlaylistManager.class);

		// Same name and modes as the in-place build in onCreate.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio252450/radio_playlist_79";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The manager reads this list from the static holder when the request runs, so it is set
		// before startService.
		Radio252450_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio252450_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio252450_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio252450_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio252450_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252450_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shown now, or deferred until the options menu exists.
		showRefreshAction();
	}

	/**
	 * Picks the list's shuffle mode, else the service's, else SEQUENTIAL. A list whose shuffleMode
	 * is null yields null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Use playlist mode if present, service mode otherwise
		if (shuffleMode == null)
		{
			// The list takes priority over the service, even when the service plays another list.
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * -1 for the dominant color means no swatch; the controls keep their background. The muted
	 * color becomes the text tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int mutedColor)
	{
		// A swatch color sets the controls background.
		if (dominantColor != -1)
		{
			this.toolbarColor = dominantColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		// Called even without a dominant color so the text tint is still applied.
		applyToolbarColor(mutedColor);
	}

	/**
	 * Colors play, pause and stop and the title and time text. A textColor of -1 means no swatch
	 * was available.
	 */
	private void applyToolbarColor(int textColor)
	{
		// NOTE: the textColor may be -1 (in which case the reported
		// muted swatch color could not be gotten)

		if (textColor == -1)
		{
			// Default to the toolbar theme's primary color
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With no toolbar theme and textColor -1, themeColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				int tempPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = tempPrimary; // use the theme color
				this.themeColor = tempPrimary;
			}
		}
		else
			this.themeColor = textColor;

		// The tint starts at the text color and is replaced with the theme's accent, which takes
		// themeColor as its fallback.
		this.toolbarTint = this.themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// toolbarTint is computed here but the views below use themeColor.
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}

		// Each view is found and tinted only if it exists in the layout.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.themeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.themeColor);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	// Handle the selection events
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static boolean isExternalStorageMounted()
	{
		// True only when external storage reports MEDIA_MOUNTED; read-only and other states count
		// as unmounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
	 * means none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getSystemService can return null for this service, in which case the check is skipped.
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Alarm is checked first; ringtone and notification go through the switch.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					// Any other type throws; for example 99 gives "Invalid type: 99".
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	/**
	 * Checks in order: storage mounted, list present, valid index, not a live stream, and
	 * telephony for a ringtone; the first failure shows a toast and stops. Otherwise
	 * SetRingtoneService is started with the item, the list folder and the type.
	 */
	private void setAsRingtone(int pos, int ringtoneType)
	{
		// The message names the requested type, so ringtoneType must be one of the three types
		// handled by getRingtoneTypeName.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null)
		{
			AudioItem source = null;
			if (this.playlist.isValidIndex(pos))
				source = this.playlist.getItem(pos);
			if (source != null)
			{
				// A live stream has no file to copy, so it is refused.
				if (source.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone can't be set on a device without telephony.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// Notification and alarm sounds are still allowed without telephony.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service that sets the audio item as the ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The item is passed whole with the folder from the list, since the item's uri may
				// be relative to it.
				intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", source);
				// The audio folder is defined in the playlist.
				intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		switch (id)
		{
			// Answers with a "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Saves the scroll position first, then rebuilds the list through the manager.
			case R.id.refresh:
			{
				// refreshList later scrolls back to the row saved here.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// The three repeat options need a list; without one they stay unhandled and reach the
			// superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// With a current track in the service, the text is the listening_to string with the
			// now-playing text (unless it is the no-track text), followed by the uri for a remote
			// item. Otherwise the list's current item is described, with the app name as the last
			// fallback.
			case R.id.share:
			{
				String text = "";
				// A service with a current track is used even when it is playing another screen's
				// list.
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0)
					{
						String noTrack = getString(R.string.no_track);
						if (!trackName.equals(noTrack))
							text = getString(R.string.listening_to, trackName);
					}

					AudioItem track = this.audioService.getCurrentItem();
					if (track != null)
					{
						// For example now-playing text "Song" and a remote item with uri U give
						// the listening_to text for "Song", a space, then U.
						if (track.isRemote())
						{
							if (text.length() > 0)
								text += " ";
							text += track.uri;
						}
					}
				}
				else
				{
					// Without a current service track the list's current item is used, if it has
					// one.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
						text = buildListeningText(this.playlist.getCurrentItem());
				}

				// Empty text after both attempts falls back to the app name.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
				break;
			}

			// The shuffle options leave handled false, so the superclass also receives the item
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop is marked handled even when the service is not bound.
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}

			default:
				break;
		} // switch

		// Unhandled ids, including the shuffle options, go to the superclass.
		if (!handled)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	/**
	 * Builds the share text for one item: the title followed by the non-empty artist, album and
	 * year in brackets, then the uri for remote items. Without a title the uri alone is used; the
	 * result is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String itemTitle = item.title;
			// For example title "T", artist "A", no album and year "Y" give "T (A, Y)"; album "B"
			// alone gives "T (B)"; no details give just "T".
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean validArtist =
						(artist != null && artist.length() > 0) ? true : false;
				boolean validAlbum =
						(album != null && album.length() > 0) ? true : false;
				boolean validYear =
						(year != null && year.length() > 0) ? true : false;

				String albumInfo = "";
				// The bracket opens only when at least one detail is present, so no empty "()"
				// appears.
				if (validArtist || validAlbum || validYear)
				{
					albumInfo = itemTitle + " (";
					if (validArtist)
					{
						albumInfo = albumInfo + artist;
						if (validAlbum)
							albumInfo = albumInfo + ", " + album;
						if (validYear)
							albumInfo = albumInfo + ", " + year;
					}
					else if (validAlbum)
					{
						albumInfo = albumInfo + album;
						if (validYear)
							albumInfo = albumInfo + ", " + year;
					}
					else if (validYear)
						albumInfo = albumInfo + year;
					albumInfo = albumInfo + ")";
				}
				else
					albumInfo = itemTitle;

				// Add the link if any
				if (item.isRemote())
				{
					// A separating space is added only when text precedes the uri.
					if (albumInfo.length() > 0)
						albumInfo += " ";
					albumInfo = albumInfo + item.uri;
				}

				trackName = albumInfo;
			}
			else
			{
				// An untitled item with no uri leaves an empty name inside the listening_to
				// string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackName = item.uri;
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, restores the
	 * scroll position, then consumes any pending auto-play request when the service is bound.
	 */
	private void refreshList()
	{
		// Update the recyclerview
		RecyclerView rv = this.recyclerView;
		if (rv == null)
			return;

		// Set up the adapter with a new or an updated playlist
		if (rv.getAdapter() == null)
		{
			// This screen is passed as the context and as the click and context menu listener,
			// with this screen's row layout.
			rv.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_radio252450));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		// The saved row is restored on every refresh, including after loads and expansions.
		restoreScrollPosition();

		if (this.playlist != null && audioService != null)
		{
			// A track from the launching intent plays if the service is stopped, or paused on
			// another list; the request is dropped either way so it runs once.
			if (this.autoPlayTrack >= 0)
			{
				boolean isPlayingList =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// A service playing something, or paused on this list, is not interrupted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingList))
				{
					playTrack(this.autoPlayTrack);
				}
				// Cleared after the check, so a busy service makes the request lapse instead of
				// waiting.
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending)
			{
				// The same rule applies to a pending auto-play, which starts at the first track.
				boolean isPlayingList =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingList))
				{
					playTrack(0);
				}
			}
			// Cleared only when the list and service are both present; otherwise
			// onServiceConnected can still consume it.
			this.autoPlayPending = false;
		}
	}

	/**
	 * Reads the row saved by saveListState from the activity's own preferences; 0 when none is
	 * stored.
	 */
	private void restoreScrollPosition()
	{
		// getPreferences is private to this activity, separate from the file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, plus the list's player state and current index when a
	 * list exists.
	 */
	private void saveListState()
	{
		if (layoutManager == null)
			return;

		// NO_POSITION, as with an empty list, is stored as row 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putInt("listIndex", listIndex);

			if (this.playlist != null)
			{
				// Save the playback state and current track
				editor.putString("playerState",
						this.playlist.playerState.name());
				// The current index may be -1 when the list has no current track.
				editor.putInt("currentTrack", this.playlist.getCurrentIndex());
			}

			// commit writes synchronously, so the values are on disk before the screen goes
			// further.
			editor.commit();
		}
	}

	/**
	 * Reads the player type, binds the audio service if no binding exists or is pending, registers
	 * the three receivers, then syncs the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshed on each start from the stored preference.
		this.sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the service that actually plays the audio, and
		// get it to autostart if not already running
		if (!serviceBound)
		{
			// bindRequested prevents a second bind while the first is still connecting.
			if (!bindRequested)
			{
				bindRequested = true;

				// Binding with BIND_AUTO_CREATE creates the service if needed; the START action
				// and player type travel in the bind intent.
				Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
						null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		// Create the broadcast receiver to receive messages from the audio
		// playback service
		if (audioReceiver == null)
		{
			// Service broadcasts for state, title, position, track and errors arrive in
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Create the broadcast receiver to receive messages from
		// the SetRingtoneService.
		if (ringtoneReceiver == null)
		{
			// Ringtone service results arrive in SetRingtoneReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create the broadcast receiver to receive messages from
		// the PlaylistManager.
		if (playlistReceiver == null)
		{
			// Manager results for load, missing list, save, expansion and errors arrive in
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252450.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Sync with the audio service
		syncPlaybackState();
	}

	/**
	 * Undoes onStart in reverse: saves the list if the manager is idle, cancels the cache task,
	 * ends the blink, unbinds, unregisters the receivers, stops the progress loop and drops cached
	 * views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (this.playlistExpandable &&
				!Radio252450_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saving is skipped while the manager is saving or expanding, since it owns the list
			// at that moment.
			savePlaylist();
		}

		// Cancel any pending cache update
		if (this.cacheTask != null)
		{
			// Cancelling with interrupt true also stops a running doInBackground at its next
			// isCancelled check.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		stopBlinking();

		// Both flags are cleared, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the broadcast receivers
		if (this.audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		// Stops the once-a-second updater so it does not run while the screen is stopped.
		if (this.currentTimeView != null)
		{
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		// Cleared so the next sync looks the views up again and re-reads the title.
		trackTitleView = null;
		seekBar = null;
		// Collapses the progress; a later expansion result or onCreateOptionsMenu can show it
		// again.
		hideRefreshAction();
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; before the menu exists the
	 * request is remembered in startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	/**
	 * Collapses the indicator if the menu exists and drops any remembered request.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem);
		this.startProgressWhenReady = false;
	}

	/**
	 * Applies the mode to the service and the list and saves it as REPEAT_MODE; repeatMode must be
	 * non-null for name(). A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the mode even when it plays another list.
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);

		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under the constant's name.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The mode is set on this list and, separately, on the service's list, since they can be
	 * different objects; it is then saved as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
								 String message)
	{
		if (this.playlist != null)
			this.playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		else
			servicePlaylist = null;
		// A service with no list is left unchanged.
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// shuffleMode must be non-null for name().
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Inflates the radio menu, forces share into the action bar with its icon when shown, and
	 * keeps refresh only when needRefresh is set, replaying a deferred progress request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate a menu XML file into the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share menu hidden the item is removed altogether.
		if (shareMenuShown)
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

		// refreshItem is only set here, so showRefreshAction before this point only records the
		// request.
		if (needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and menu with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ignores null or empty text; otherwise reuses one toast, created on first use with empty text
	 * and then given the message.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;

		// Created lazily so the first message also uses the shared instance.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the wait dialog while info is fetched; other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The inflated view is kept in trackInfoView, which onPrepareDialog fills each time
			// the dialog is shown.
			case 2: // track info dialog
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(this.trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Closing by OK or cancel clears showingTrackInfo, so it
										// is not saved as showing.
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
								});

				dialog = builder.create();
				break;
			}

			// An indeterminate spinner; the fetch itself starts in onPrepareDialog.
			case 3: // getting track info dialog
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, clears the pending item and removes the
						// dialog, so the next showDialog(3) creates a fresh one.
						if (Radio252450.this.trackInfoTask != null)
						{
							Radio252450.this.trackInfoTask.cancel(true);
							Radio252450.this.trackInfoTask = null;
							Radio252450.this.trackInfoItem = null;
							// Removal happens only when a task existed.
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		} // switch

		return dialog;
	}

	/**
	 * Id 2 fills the info sections; id 3 starts the fetch for trackInfoItem, picking the task by
	 * item kind.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog d)
	{
		super.onPrepareDialog(dialogId, d);
		switch (dialogId)
		{
			case 2: // track info dialog
			{
				// Filling is skipped when the dialog is not meant to be showing or its view was
				// never inflated.
				if (!this.showingTrackInfo || trackInfoView == null)
					return;

				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section has a heading, a line and a text view; all three are hidden when
				// the value is null or empty and shown with the text otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Scroll to the position that was in view
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text is laid out; scrolling
							// before layout would be clamped to the old content height.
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
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				break;
			}

			// The item is captured in a final local so the callbacks below keep it after
			// trackInfoItem is cleared.
			case 3: // getting track info dialog
			{
				final AudioItem item = trackInfoItem; // save for callback
				// Without an item there is nothing to fetch; the dialog is removed in a posted
				// runnable so the removal runs after this preparation finishes.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					return;
				}

				// Live streams get server stats unless the uri failed before; a repeat of the
				// failing uri shows the info at once with empty stats.
				if (item.type.isLiveStream())
				{
					// For example after an I/O error on stream U, lastBadHtml is U, so the next
					// request for U goes straight to StreamStats.empty().
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2.DownloadListener2 callback = new StreamInfoTask2.DownloadListener2()
						{
							@Override
							public void onStreamStats(StreamStats result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String uri, int code)
							{
								// Only I/O and parse errors mark the uri as bad; other codes still
								// close the dialog and show the toast but allow a retry.
								if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
									lastBadHtml = uri;
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								Toast.makeText(Radio252450.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};

						// Run the task
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					// Empty stats make fillTrackInfo show only the item's own title.
					showTrackInfo(item, StreamStats.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo result)
					{
						showTrackInfo(item, result);
					}
				};

				// Assets are read through a file descriptor opened from the app's assets.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					this.trackInfoTask = task;
					try
					{
						String path = item.uri;
						// A non-empty list folder prefixes the path; for example folder "f" and
						// uri "a.mp3" open "f/a.mp3".
						String dataRoot = this.playlist != null ? this.playlist.folder : null;
						if (dataRoot != null && !"".equals(dataRoot))
							path = dataRoot + "/" + path;
						// openFd throws IOException when the path is not in the assets.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// On failure the task and item are cleared and the wait dialog is removed
						// through the handler.
						this.trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					return;
				}

				// Any other item is fetched by uri with StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(callback);
				this.trackInfoTask = task;
				task.execute(new String[] { item.uri });
				break;
			}

			default:
				break;
		} // switch
	}

	/**
	 * Called from the fetch callbacks: it clears the task and pending item at once, then on the UI
	 * thread closes the wait dialog, fills the text fields and opens the info dialog at scroll 0.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Cleared before posting, so a recreation in between does not restart this fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler because dialogs must be shown on the UI
			// thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Close the wait dialog first
					removeDialog(3);

					// The fields are filled before showDialog(2) because onPrepareDialog reads
					// them, and showingTrackInfo must be true by then.
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With stream stats, the title becomes the item title, a blank line, then the stream title.
	 * Artist, album and year come from a file's tags; a stream has none.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		// Only StreamStats carry stream details; other TrackInfo results skip that part.
		StreamStats streamStats = info instanceof StreamStats ? (StreamStats) info : null;
		String trackShoutcast;
		// The shared empty instance is compared by identity, so only StreamStats.empty() itself
		// counts as no stats.
		if (streamStats != null && streamStats != StreamStats.empty())
		{
			// Show the stream title and stats
			String newLine = System.getProperty("line.separator");
			// For example item title "Station" and song title "Tune" give "Station", two line
			// breaks, then "Tune"; an empty song title leaves only "Station".
			trackInfoTitle = streamStats.getSongTitle().length() > 0
					? item.title + newLine + newLine + streamStats.getSongTitle() : item.title;
			// A non-zero status reads as online; the listener counts and bitrate fill the four
			// lines after it.
			trackShoutcast = new StringBuilder()
					.append(getString(streamStats.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamStats.currentListeners),
							Integer.valueOf(streamStats.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamStats.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamStats.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamStats.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackShoutcast = "";
		}

		trackInfoShoutcast = trackShoutcast;
		// With null info the artist, album and year are empty strings.
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		// The description comes from the playlist item, not from the fetched info.
		trackInfoDescription = item.description;
	}

	/**
	 * False for null; true for any uri other than the last one that failed.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(this.lastBadHtml)) ? true : false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Always include the current item being showed
		if (this.trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		// Saved every time, so a recreation still skips a failing stream.
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is not written.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			// Save the scrollview position
			final View scrollView =
					this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		// The info strings are saved even when no dialog is showing, and onCreate restores all of
		// them.
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Background task to update item cache status
	// ----------------------------------------------------------------------------------------------------------------

	private PlaylistCacheTask cacheTask;

	/**
	 * Reconciles each playlist item with the cache service in the background: pinned entries are
	 * unpinned when caching is off or the file is gone, DOWNLOADED entries are pinned or reset to
	 * NONE, queued entries start downloading when prefetch is on, and the current item gets the
	 * player's state. doInBackground returns whether anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio252450 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean itemsChanged = false;

			// Without a list or a bound cache service nothing is checked and the result is false.
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run and applied to every item.
				boolean canCacheData = CacheSettings.isCacheEnabled();
				boolean canPrefetch = CacheSettings.isAutoDownloadEnabled();

				// With the service bound, player state is reconciled too; without it only the file
				// checks below run.
				if (activity.audioService != null)
				{
					// Does the audio service currently have the playlist?
					boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands as the current
					// item and hasPlaylist is false, so no row is marked as playing.
					AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemLocation = item.uri;
							// isSameAs compares with the service's current item rather than by
							// index.
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasEntry(itemLocation))
							{
								// CacheItem is known to the cache service
								CacheItem cacheItem = activity.cacheService.getItem(itemLocation);
								// For a pinned entry the file is checked each run.
								if (cacheItem.cached)
								{
									// Pinned, so always check whether the file exists
									if (!(canCacheData && activity.cachedFileExists(cacheItem.fileName)))
									{
										// Unpinned when caching is off or the cached file is
										// missing.
										activity.cacheService.setFlag(itemLocation, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check whether the downloaded file still exists
									if (canCacheData && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setFlag(itemLocation, true);
									}
									else
									{
										activity.cacheService.setState(itemLocation, CacheItem.CacheState.NONE);
									}
									// A DOWNLOADED entry is either pinned or reset to NONE, so
									// either way it counts as a change.
									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries download only when prefetch is enabled and the
								// item is downloadable and not a live stream.
								if (canPrefetch && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark stays only on the current item
									// of the list the service holds; any other becomes STOPPED.
									if (!hasPlaylist || !isCurrentItem)
									{
										activity.cacheService.setState(itemLocation, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// The current item is marked STREAMING or PLAYING while playing,
							// PAUSED while paused, and left alone otherwise.
							if (hasPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setState(itemLocation, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(itemLocation, CacheItem.CacheState.PLAYING);
									itemsChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(itemLocation, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Same file checks as the bound branch, without the player state steps.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemLocation = item.uri;
							if (activity.cacheService.hasEntry(itemLocation))
							{
								// CacheItem is known to the cache service
								CacheItem cacheItem = activity.cacheService.getItem(itemLocation);
								if (cacheItem.cached)
								{
									// Pinned, so always check whether the file exists
									if (!(canCacheData && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(itemLocation, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check whether the downloaded file still exists
									if (canCacheData && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setFlag(itemLocation, true);
									}
									else
									{
										activity.cacheService.setState(itemLocation, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Boxed into the Object result and read back as a Boolean in onPostExecute.
			return itemsChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object args)
		{
			// Runs on the UI thread, so redrawing the adapter here is allowed.
			Boolean itemsChanged = (Boolean) args;
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save the state
		saveListState();

		// A configuration change sets this again in onRetainCustomNonConfigurationInstance.
		this.retainingConfig = false;
	}

	/**
	 * On return to a stopped screen with an expandable list, the ad is refreshed and the list
	 * reloaded according to the manager's stored status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Fixed lists built in onCreate need no reload.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			// Check the playlist status and act accordingly
			PlaylistStatus status = Radio252450_PlaylistManager.readStatus(this);
			// EXPANDED status leads to a fresh expansion.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			// SAVED status loads the file with a one-day maximum age; other statuses leave the
			// list as it is.
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Configuration changes
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that state is being retained across a configuration change; onPause clears it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Audio service connection
	// ----------------------------------------------------------------------------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder's weak reference, syncs the controls, blinks if
		// paused, then either adopts the service's list or hands it this one, and finally consumes
		// a pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder)
		{
			// Get the actual AudioService instance from the binder
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Set before syncPlaybackState and playTrack, so playTrack calls made from here do not
			// bind again.
			serviceBound = true;

			hasTimeDisplay();
			syncPlaybackState();

			// A paused service on this list starts the blink at once instead of waiting for the
			// next broadcast.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Check the playlist in case the service created it, or replace it
			// if the newly started activity created a different playlist
			if (playlist != null && audioService != null)
			{
				// A service list with items that is the same list replaces this screen's object,
				// so both work on one instance; a different non-empty list is left to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service list is replaced with this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// isSamePlaylist compares list identity, not contents.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopted so the current index and state kept by the service show in the
						// rows.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						// Update the adapter and user interface
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Autoplay follows isCacheEnabled, as in the adopt branch.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();
				// An explicit track takes priority over autoPlayPending; both are cleared so
				// neither runs twice.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Without an explicit track, a pending request plays the first row.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// With serviceBound false a later onStart or playTrack binds again, once bindRequested
			// is also clear.
			serviceBound = false;
		}
	};

	/**
	 * Gets the cache service from the binder and points it at this screen's cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder)
		{
			// Get the actual AudioCacheService instance from the binder
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is preloaded before switching to this screen's own cache file.
			cacheService.preload("audio_cache.dat");
			cacheService.switchTo("Radio252450_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
			isCacheEnabled();
		}
	};
}
