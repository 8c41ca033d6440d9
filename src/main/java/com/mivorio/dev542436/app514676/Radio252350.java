/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService. Loading and expanding the playlist happen in Radio252350_PlaylistManager, which
 * reports back through local broadcasts. Playback broadcasts update the title, the time text, the
 * play and pause buttons, and a blink timer that runs while paused. The item context menu offers
 * track info, sharing, and setting a track as ringtone, notification or alarm sound. Track info is
 * fetched asynchronously behind a progress dialog. The ringtone path passes through write-settings
 * and storage permission prompts, with the chosen action and row kept in two pending fields
 * between them. Shuffle and repeat modes are written to the local playlist, the service and
 * SharedPreferences. Binding and receivers are set up in onStart and removed in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and also PlaylistAdapter's
 * item-click and context-menu listener, so every row tap and long-press is handled by methods of
 * this class.
 */
public class Radio252350 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Preference key under which setPlaylistMode stores the shuffle mode's enum name, in the file
	 * returned by getPrefs.
	 */
	@SuppressWarnings("HardCodedStringLiteral")
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Lowercases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}


    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the accent color has not been read yet; onCreate fills it once from AppInfo, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private static boolean enabled = true;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. A null item, or
     * one with neither title nor uri, still goes through that format string with an empty subject.
     */
    private String describeItem(AudioItem item)
    {
		String subject = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty. For example, title "Song", empty artist, album "A" and year "1999"
				// give "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				subject = title;
				// For a remote item the uri follows the decorated title after one space, so the
				// shared text carries a playable link.
				if (item.isRemote())
				{
					if (subject.length() > 0)
						subject += " ";
					subject += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					subject = item.uri;
			}
		}

        return getString(R.string.listening_to, subject);
    }

    /**
     * which is 1, 2 or 3 for ringtone, notification or alarm, and the same number is used as the
     * permission request code. Both values are stored first so that onRequestPermissionsResult can
     * find the row again after the asynchronous prompt.
     */
    private void setRingtoneWithPermission(int which, int pos)
    {
    	pendingRingtoneType = which;
    	pendingRingtonePosition = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, a confirm dialog explains the request
			// first. OK then asks for storage permission, using pendingRingtoneType as the request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Any button other than positive clears the pending pair. The default
							// arm is listed before NEGATIVE and has the same effect.
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio252350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingRingtonePosition = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingRingtonePosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingRingtonePosition = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);

			// Returns without setting anything. If permission is granted,
			// onRequestPermissionsResult completes the action with the stored position.
			return;
		}

		// Permission is already held, so the type is mapped straight to a RingtoneManager
		// constant. Values outside 1 to 3 do nothing, but the pair is still cleared below.
		switch (which)
		{
		case 1:
			setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(pos, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRingtoneType = -1;
		pendingRingtonePosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. maxAgeMillis is passed as an
	 * extra to the manager. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.action.LOAD", null, this, Radio252350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252350_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * These track-info fields hold the contents of dialog 2. They are written before
	 * showDialog(2), read in onPrepareDialog, and saved and restored across recreation so the
	 * dialog can be rebuilt with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the row whose info is being fetched, and pendingTask is the running fetch. A
	 * non-null pendingItem after recreation means the progress dialog was up when the activity was
	 * recreated.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose stats fetch failed with an IO or parse error. It is
	 * written from the StreamInfoTask2 error callback and read by isNewHtml; volatile makes the
	 * write visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Finishes a live-stream info request. The work is posted to uiHandler so the dialogs are
	 * changed on the handler's thread whatever thread the stats callback runs on. The progress
	 * dialog (3) is removed, the fields are filled, and then the info dialog (2) is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";
					// StreamStats.empty() is compared by reference as the "no stats" marker.
					// showTrackInfo is called with it when a uri is skipped in onPrepareDialog,
					// and then only the item's title is shown.
					if (stats != null && stats != StreamStats.empty())
					{
						String newline = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Status 0 is shown as offline and any other value as online. The five
						// stat lines are joined with the platform line separator.
						String status = stats.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
						String current = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
						String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

						shoutcast = status + newline + current + newline + peak + newline + max + newline + bitRate;
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A newly built dialog starts scrolled to the top. A non-zero offset only
					// comes from a restored instance state.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * True while dialog 2 should be on screen. It is cleared by the dialog's OK and cancel
	 * handlers and saved in the bundle, where onCreate uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

    /**
     * The shuffle mode is written to the activity's playlist, to the service's playlist (which may
     * be a separate object), and to preferences. commit() writes synchronously. A null or empty
     * message, as sent from the options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
    	if (playlist != null)
    		playlist.shuffleMode = shuffleMode;

		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();

		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its own setRepeatMode
     * and the preference key is "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
    }

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. Back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		builder.create().show();
	}


	/**
	 * Play and pause swap visibility. playing is forced to false when the service is not on this
	 * playlist, so playback from another list still shows the play button here. The button views
	 * are looked up the first time and then cached.
	 */
	private void updatePlayControls(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A uri counts as new unless it is null or equals the last failed uri. A stream that failed
	 * with an IO or parse error is not queried again; it gets an empty-stats dialog instead.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * -1 in both fields means no ringtone action is waiting. The two are always set and cleared
	 * together.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtonePosition = -1;

    /**
     * A single Toast is reused and its text replaced, so toggling shuffle or repeat quickly
     * updates one toast instead of queuing several.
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

	/**
	 * Runs the checks in order: mounted external storage, a playlist, a valid row, not a live
	 * stream, and telephony for the ringtone type only. If all pass, the item, the playlist folder
	 * and the type go to SetRingtoneService, which reports back with a broadcast.
	 */
	private void setRingtone(int pos, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem trackItem = null;
				if (playlist.isValidIndex(pos))
					trackItem = playlist.getItem(pos);

				if (trackItem != null)
				{
					boolean isLiveStream = trackItem.type.isLiveStream();
					if (isLiveStream)
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String rtName = ringtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, rtName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resourceId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resourceId);
	}

	/**
	 * Also records the text in statusText. That value is saved in the bundle and compared with
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}
	private String statusText;

	/**
	 * -1 means "use the toolbar theme's text color". If that theme attribute does not resolve (id
	 * 0), themeColor keeps its previous value. The accent color is derived from the same theme,
	 * with themeColor as the fallback. The result tints the play, pause and stop icons and colors
	 * the title and time text.
	 */
	private void applyToolbarTheme(int newColor)
	{
		if (newColor != -1)
			themeColor = newColor;
		else
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));

				themeColor = defaultColor;
			}
		}

		themeAccentColor = themeColor;
		int accentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentResId != 0)
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentResId), themeColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A toolbarColor of -1 leaves the control bar background alone. textColor is passed on
	 * unchanged, so -1 there triggers the theme lookup in applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * The item is read from the adapter, not from the playlist, so nothing plays while no adapter
	 * is attached. The service gets this playlist, player type 3 and autoplay off before the play
	 * intent carries the index.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
			startService(service);

			// Clearing the cached title view makes the next updateNowPlayingUi look it up again
			// and set the new track's title, because that method only sets the title when the view
			// is null.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and serviceStarting stops
			// onStart from binding a second time. onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(service, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}

	@Override
	public void onItemClick(int pos)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (pos < 0)
			return;

		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Whether the resource arrays describe a playlist that must be expanded by the manager. It
	 * decides loading versus building in onCreate, saving in onStop and reloading in onRestart,
	 * and it is kept in the saved bundle.
	 */
	private boolean playlistExpandable;
    /**
     * Publishes an item-less shell playlist, with name, modes and owner class, as the manager's
     * shared playlist before starting the EXPAND action. The resource array ids and file name
     * travel as extras, and SAVE_AFTER_EXPANDING asks for the result to be written back. The reply
     * is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252350_PlaylistManager.class);

		Playlist.PlaylistExpander builder;
		builder = new Playlist.PlaylistExpander(this);

		builder.name = "Radio252350/radio_playlist_11";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;

		builder.shuffleMode = getPlaylistMode();

		builder.repeatMode = Playlist.RepeatMode.OFF;

		builder.ownerClassName = getClass().getName();

		Playlist extrasPlaylist = builder.build();
		Radio252350_PlaylistManager.setSharedPlaylist(extrasPlaylist);

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252350_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252350_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252350_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252350_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252350_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh spinner now, or defers it until the menu exists. hideRefreshAction
		// clears it when the expand broadcast or an ERROR_EXPANDING status arrives.
		showRefreshAction();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
    	// 50 is the request code used when requestWriteSettingsPermission opens the system screen.
    	// If write access was granted and a choice is still pending, the flow goes on to the
    	// storage-permission step. Otherwise the pending pair is dropped.
    	case 50:
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingRingtonePosition != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingRingtonePosition);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingRingtonePosition = -1;
			}
			break;
    	}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Attaches the adapter the first time and afterwards only swaps its playlist, then restores
	 * the scroll position before any autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		boolean samePlaylist;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252350));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// A track index from the launching intent is played only if the service is stopped, or
			// paused on a different playlist. It is reset to -1 either way, so it is used once.
			// For example, with autoPlayTrack 2 and another list playing, nothing starts and the
			// index is still cleared.
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit index, track 0 is auto-played only when autoPlayPending is
				// set. Otherwise the method returns and leaves the flag as it is.
				if (!autoPlayPending)
					return;
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A shared preference file for the mode settings, separate from the per-activity
	 * getPreferences file that holds the scroll position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The fallback order is the activity's playlist, then the service's shuffle mode, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

    /**
     * Scrolls to the saved first row, or to 0 when nothing has been saved yet.
     */
    private void restoreScrollPosition()
    {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
    }

    private void saveScrollPosition()
    {
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0
			// so restoreScrollPosition always gets a valid start.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1)
				firstItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);

					if (playlist != null)
					{
						// The player state and current index are stored alongside the scroll
						// position under the keys "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playerState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
    		int id = view.getId();
    		// Play hands the playlist to the service and starts the current index, or 0 when there
    		// is no playlist, with player type 3 sent in both the field and the extra.
    		if (id == R.id.play)
    		{
    			if (audioService != null)
    			{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

    				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				service.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
    				startService(service);

					getEventName();
					getActivityTitleForAnalytics();
    			}
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(service);
    			}
    		}
    		else if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(service);
    			}
    		}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service only while it is playing this playlist.
				// Otherwise only the local current index moves, and the list is redrawn to show
				// the new highlight.
				if (isPlayingThisPlaylist())
				{
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
	    	else if (id == R.id.indicator_shuffle)
	    	{
	        	// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the mode
	        	// that getPlaylistMode reports.
	        	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	 			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
	 				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	 			else
	 				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    	else if (id == R.id.indicator_repeat)
	    	{
	    		// A missing playlist or repeat mode counts as OFF, so the first tap selects
	    		// ONE_TRACK. The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	    		Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	    		switch (repeatMode)
	    		{
	    		case ALL_TRACKS:
	    			repeatMode = Playlist.RepeatMode.OFF;
	    			setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
	    			break;
	    		case ONE_TRACK:
	    			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	    			setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
	    			break;
	    		case OFF:
	    			repeatMode = Playlist.RepeatMode.ONE_TRACK;
	    			setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
	    			break;
	    		}
	    	}
    	}
    }

    /**
     * Background task that reconciles the audio cache with the files on disk and with the current
     * playback state, and returns whether any entry changed. All state is read through the radio
     * field, which must refer to the activity before execute because doInBackground dereferences
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio252350 radio;

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground. The list is redrawn only if
			// the task was not cancelled and something changed.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist playlist = radio.playlist;

			if (playlist != null && radio.audioCacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queingEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the audio service present, the pass also reconciles playing and streaming
				// states with the real current track. Without it, only the file checks run.
				if (radio.audioService != null)
				{

					boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used so that
					// no row matches as the current one.
					AudioItem curItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(curItem);

							if (radio.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);

								// An entry flagged as cached is un-flagged when caching is
								// disabled, the file name is empty, or the file is missing.
								if (cacheItem.cached)
								{
									boolean valid = cachingEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									String path = null;
									File file = null;
									if (valid)
									{
										path = radio.audioCacheService.getCachePath(cacheItem.fileName);
										file = new File(path);
										valid = file.exists();
									}
									if (!valid)
									{
										radio.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean valid = cachingEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									if (valid)
									{
										String path = radio.audioCacheService.getCachePath(cacheItem.fileName);
										File file = new File(path);
										valid = file.exists();
									}
									if (valid)
										radio.audioCacheService.setFlag(uri, true);
									else
										radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not a live stream.
								if (queingEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										radio.audioCacheService.download(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Synchronize audio cache with audio service
									if (!samePlaylist || !isCurrent)
									{
										radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. Any other service state skips the
							// entry with continue and leaves its cache state unchanged.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState requestedState;

								if (radio.audioService.isPlaying())
									requestedState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if (radio.audioService.isPaused())
									requestedState = CacheItem.CacheState.PAUSED;
								else
									continue;

								radio.audioCacheService.setState(uri, requestedState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = radio.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (radio.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									boolean valid = cachingEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									String path = null;
									File file = null;
									if (valid)
									{
										path = radio.audioCacheService.getCachePath(cacheItem.fileName);
										file = new File(path);
										valid = file.exists();
									}
									// A cached entry whose file is still valid is skipped so it
									// does not count as a change.
									if (valid)
										continue;

									radio.audioCacheService.setFlag(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean valid = cachingEnabled && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
									if (valid)
									{
										String path = radio.audioCacheService.getCachePath(cacheItem.fileName);
										File file = new File(path);
										valid = file.exists();
									}
									if (valid)
										radio.audioCacheService.setFlag(uri, true);
									else
										radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								else
									continue;

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is used once, by whichever
     * of refreshList and onServiceConnected reaches it with both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected boolean isDetailActivity() { return false; }

    /**
     * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
     * records a spinner request made before that item existed, and onCreateOptionsMenu applies it.
     */
    private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() { return false; }
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio252350_activity_title); }

    @Override
    public void onCreate(Bundle icicle)
    {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252350_activity_title);

        // The control bar is a ViewStub filled with the radio_controls layout. If inflation yields
        // no view, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
       		musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking a new one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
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

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

        boolean showTrackInfo = false;
		// Restores the keys written by onSaveInstanceState. The two methods must use the same key
		// strings, including "LastBad7Html".
		if (icicle != null)
		{
			showTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;

            lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			// A pending info item means the progress dialog was up, so it counts as showing track
			// info for the load-age choice below.
			if (pendingItem != null)
				showTrackInfo = true;

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
		// so a restored activity does not start the track again.
		if (intent != null && icicle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built directly from the resource arrays and shown at once. If the manager
        // is busy, its broadcast will deliver the playlist later.
        if (!Radio252350_PlaylistManager.isLoading(this))
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252350_track_types, R.array.Radio252350_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as the load's max age. 0 is passed instead when
				// the track info dialog is being restored.
				startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder;
				builder = new Playlist.PlaylistExpander(this);

				builder.name = "Radio252350/radio_playlist_11";

				builder = builder.fromResources(this, R.array.Radio252350_track_files, R.array.Radio252350_track_titles, R.array.Radio252350_track_descriptions, R.array.Radio252350_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

				builder.shuffleMode = getPlaylistMode();

				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
        }
		else
        {
			// While the manager is busy, expandability is computed only on a fresh start. After
			// recreation the value restored from the bundle is kept.
			if (icicle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252350_track_types, R.array.Radio252350_track_files);
			if (Radio252350_PlaylistManager.isExpanding(this))
				showRefreshAction();
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

		// -1 selects the toolbar theme's text color for the controls until onToolbarSwatchReady
		// supplies a color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// The info view is inflated each time the dialog is created and kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo.
		case 2: //Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			})
			.create();

			break;
		// An indeterminate progress dialog. Cancelling it cancels the running fetch and removes
		// the dialog, and a late result from a cancelled fetch finds no pendingItem.
		case 3: //Get track info throbber
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		@Override
	    		public void onCancel(DialogInterface dialog)
	    		{
	    			if (pendingTask != null)
	    			{
	    				pendingTask.cancel(true);
	    				pendingTask = null;
	    				pendingItem = null;

	    				removeDialog(3);
	    			}
	    		}
	    	});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar with its own icon when visible, and removed from the
		// menu otherwise.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

        // The refresh item is kept only for an expandable playlist. A spinner request made before
        // the menu existed is applied now that the item can be found.
        if (this.needRefreshAction)
        {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				showRefreshAction();
        }
        else
        {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    private SetRingtoneReceiver ringtoneReceiver;

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch so its callback does not post dialogs for a destroyed
		// activity. The service reference is dropped here; unbinding happens in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// Repeat-mode items need a playlist. Without one they are left unhandled and passed to
		// super.
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		// The shuffle items leave handled false, so super.onOptionsItemSelected also receives them
		// after the mode is set.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.refresh:
   	    	// The scroll position is saved before expanding, so refreshList can restore it after
   	    	// PLAYLIST_EXPANDED arrives.
   	    	saveScrollPosition();
			expandPlaylist();
			handled = true;

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			handled = true;
			{
				String playingText = "";
				// The service's now-playing text is preferred, unless it is the no_track
				// placeholder, plus a remote item's uri. Otherwise the playlist's current item is
				// described. If both are empty, the app name is used.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						playingText = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (playingText.length() > 0)
							playingText += " ";
						playingText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						playingText = describeItem(currentItem);
					}
				}

				if (playingText.length() == 0)
				{
					String shareSubject = AppInfo.getAppName(this, accentColor);
					playingText = getString(R.string.listening_to, shareSubject);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
			}
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			break;
		}

    	return handled ? true : super.onOptionsItemSelected(item);
	}

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts. Both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
    	@Override
		public void onReceive(Context context, Intent intent)
		{
    		String action = intent.getAction();
    		if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    		}
    		else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
    		{
    		}
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and player state are saved on every pause, so restoreScrollPosition
		// sees the latest values.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the five sections of the info dialog. For an empty value the heading, divider line
		// and text are hidden together. The title falls back to track_has_no_title.
		if (id == 2) //Track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
				    	textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

				    	final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (scroll != null)
				    	{
							// The scroll is posted so it runs after the text just set has been
							// handled by the view, and the restored offset applies to the full
							// content.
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
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) //Get Track info throbber
		{
			// Starts the fetch for the row in pendingItem. Live streams use StreamInfoTask2 unless
			// the uri failed before. Asset items use AssetInfoTask on a file descriptor, and other
			// items use StreamInfoTask by uri. Every success path ends in dialog 2.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;

				if (item.type.isLiveStream())
				{
					boolean startNewTask = isNewHtml(item.uri);

	    			if (startNewTask)
	    			{
	    				pendingItem = item;
	    				StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
	    					@Override
	    					public void onStreamStats(StreamStats stats)
	    					{
	    						showTrackInfo(item, stats);
	    					}

	    					@Override
	    					public void onError(String uri, int code) {
	    						// Only IO and parse failures record the uri as bad. Other error
	    						// codes leave it eligible for another attempt.
	    						if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
	    							lastBadHtml = uri;
	    						}
	    						pendingTask = null;
	    						pendingItem = null;
	    						removeDialog(3);
	    						Toast.makeText(Radio252350.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    					}
	    				};
	    				StreamInfoTask2 task = new StreamInfoTask2(listener);
	    				pendingTask = task;
	    				task.execute(new String[]{item.uri});
	    			}
	    			else
	    			{
	    				showTrackInfo(item, StreamStats.empty());
	    			}
				}
				else
				{
					pendingItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null info yields empty strings, and the title then falls back to
							// the item's own title.
							final String title = info != null ? info.title : "";
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							pendingTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// The folder is read before the branch. Without a playlist yet, it is taken as null.
					String assetPath = playlist != null ? playlist.folder : null;

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							String uri = item.uri;
							// The asset path is the folder joined to the uri. For example, folder
							// "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty folder
							// uses the uri alone.
							if (assetPath == null || "".equals(assetPath))
								assetPath = uri;
							else
								assetPath += "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;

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
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No pending item, for example after a cancel, so the progress dialog is just
				// dismissed.
				if (uiHandler != null)
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes 1, 2 and 3 are the which values passed to requestPermissions. A grant
		// runs setRingtone with the stored row. Every outcome, including denial and codes passed
		// to super, clears the pending pair.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingRingtonePosition = -1;
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track in sync
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// When the service holds a different Playlist object, it is only touched if that object is
		// the same playlist as the loaded one; otherwise the method returns and the service keeps
		// its list. The loaded copy takes over the service's current track and state before
		// replacing it.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				if (!svcPlaylist.equals(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(loadedPlaylist))
						return;

					int trackIndex = svcPlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the loaded list, first by item and
					// then by uri. -1 leaves the loaded index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							trackIndex = loadedPlaylist.indexOf(curItem);
							if (trackIndex == -1)
								trackIndex = loadedPlaylist.indexOfUri(curItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(trackIndex))
						loadedPlaylist.setCurrentIndex(trackIndex);
				}

				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

    //Receiver for broadcasts from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED replace the playlist with the manager's shared copy. NOT_LOADED
            // falls back to expanding from resources. An ERROR with ERROR_EXPANDING hides the
            // spinner. SAVED is ignored.
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// syncPlayback is computed before the playlist is replaced. It compares the
            	// service's list with the old activity playlist, so a service already on this list
            	// is switched to the new copy.
            	boolean syncPlayback = false;
            	if (audioService != null)
            	{
            		Playlist servicePlaylist = audioService.getPlaylist();
            		syncPlayback = audioService.getPlaylist() == null || servicePlaylist.isSamePlaylist(playlist);
            	}

            	// The user's repeat and shuffle choices are read from the old playlist and copied
            	// onto the loaded one, so a reload does not reset them.
            	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252350_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// A loaded playlist is saved back right away. The expanded path does not save,
					// since the expand request already asked the manager to save after expanding.
					savePlaylist();

					if (syncPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						// If the service is paused on this list, the time text starts blinking at
						// once instead of waiting for the next state broadcast.
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
            }
            else if ("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
    			expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	boolean syncPlayback = false;
            	if (audioService != null)
            	{
            		Playlist servicePlaylist = audioService.getPlaylist();
            		syncPlayback = audioService.getPlaylist() == null || servicePlaylist.isSamePlaylist(playlist);
            	}

            	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252350_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

		            refreshList();

					if (syncPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden whether or not the manager supplied a playlist.
				hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
            	if (status != null)
            	{
	            	// valueOf turns the status extra back into the enum. Only ERROR_EXPANDING
	            	// triggers an action, and other statuses are ignored.
	            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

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

	/**
	 * The current playlist is published as the manager's shared playlist before SAVE starts, which
	 * is how the object reaches the service.
	 */
	private void savePlaylist()
    {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.action.SAVE", null, this, Radio252350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252350_playlist.json");

		Radio252350_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable playlist, an EXPANDED status triggers another expand and a
		// SAVED status reloads with a 24-hour max age. Other statuses cause no reload.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus loadResult = Radio252350_PlaylistManager.getStatus(this);
			if (loadResult == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (loadResult == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
    	super.onRestoreInstanceState(state);
    }

	@Override
	public void onResume()
	{
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live from its ScrollView, so the value saved is where
		// the user left it, not the last stored field.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
    public void onStart()
    {
        super.onStart();

    	// The player type comes from PodcastPreferences on each start, so changes made while the
    	// activity was stopped are picked up.
    	playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting prevents a second bind while one is still pending. onStop clears both
        // flags so the next start binds again.
        if (!serviceBound && !serviceStarting)
        {
        	serviceStarting = true;

	        Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null. onStop unregisters it and nulls
		// the field, so every start registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();

		    if (audioServiceReceiver != null)
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252350.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

		    if (playlistManagerReceiver != null)
		    	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlayingUi();
    }

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio252350_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		// Unbinding resets both flags, so onStart will bind again. The receivers are removed next,
		// so no broadcast reaches a stopped activity.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;

			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null)
		{
			// Stops the once-a-second progress updater that updateNowPlayingUi posted on the time
			// view.
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// The cached views are cleared so they are looked up again after the next start.
		trackTitleView = null;
	    seekBar = null;

	    hideRefreshAction();
	}

	/**
	 * serviceBound is set in onServiceConnected and cleared on disconnect and in onStop.
	 * serviceStarting covers the gap between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * If the refresh item exists, its action view is expanded as a spinner now. Otherwise the flag
	 * defers the request to onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
        if (this.refreshMenuItem != null)
        {
        	MenuItemCompat.expandActionView(this.refreshMenuItem);
        	this.startProgressWhenReady = false;
        }
        else
        	this.startProgressWhenReady = true;
	}

	/**
	 * Collapses the spinner if the item exists and cancels any deferred request.
	 */
	private void hideRefreshAction()
	{
        if (this.refreshMenuItem != null)
        	MenuItemCompat.collapseActionView(refreshMenuItem);

		this.startProgressWhenReady = false;
	}

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

			updateNowPlayingUi();
			// If the service is already paused on this playlist, the time text starts blinking
			// right away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
		    	Playlist svcPlaylist = audioService.getPlaylist();
		    	// If the service holds the same playlist, the activity adopts the service's
		    	// object, so both share one current index, and the adapter is pointed at it. An
		    	// empty or missing service playlist is replaced by this activity's playlist.
		    	if (svcPlaylist != null && svcPlaylist.size() != 0)
		    	{
		    		boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);
		    		if (samePlaylist)
		    		{
		    			playlist = svcPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
				        	adapter.setPlaylist(svcPlaylist);
		    		}
		    	}
		    	else
		    	{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
		    	}

				// A launch-intent track or a pending autoplay is started here when the service
				// connects before refreshList has consumed it.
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

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private TextView timeCurrentView;

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist's playback are ignored, so this screen only
			// reflects its own list.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

				// Preparing shows the service's title and the pause button, stops the blinking
				// with the time visible, and resets progress to 0:00.
				if (playbackState == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayControls(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayControls(false);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked, unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
				}
				else if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateNowPlayingUi();
					updatePlayControls(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					updatePlayControls(false);
					if (blinkTimer != null)
						blinkTimer.start();
				}

				// The list is redrawn after every state change so the row indicators follow
				// playback.
				RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPos;
				if (seekBar != null)
				{
					// The seek bar is updated only when a seek bar has been found; the time text
					// is set in both branches.
					seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While stopped with a real status
				// showing, the title is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
					trackTitle = "";

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * While paused, each tick flips the time text between visible and invisible. Every other
     * playback state stops the timer and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    	@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });
    private boolean blinkVisible = false;

	/**
	 * Shows the service position and posts itself again every 1000 ms while the service is
	 * playing, which keeps one update chain running. A position of -1 is shown as 0:00. The next
	 * post goes to the seek bar if one is set, otherwise to the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			AudioService service = Radio252350.this.audioService;
			if (service != null)
			{
				SeekBar sb = Radio252350.this.seekBar;
				if (sb != null)
				{
					int seekPos = service.getPosition();
					if(seekPos == -1) {
						sb.setProgress(seekPos);
						Radio252350.this.setTimeText("0:00");
					} else {
						sb.setProgress(seekPos);
						Radio252350.this.setTimeText(TimeFormatter.format(seekPos));
					}

					if (service.isPlaying())
						sb.postDelayed(progressUpdater, 1000);
				}
				else
				{
					TextView timeCurrent = Radio252350.this.timeCurrentView;
					int seekPos = service.getPosition();
					if(seekPos == -1) {
						Radio252350.this.setTimeText("0:00");
					} else {
						Radio252350.this.setTimeText(TimeFormatter.format(seekPos));
					}

					if (service.isPlaying())
						timeCurrent.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTimeText(String timeString)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * Only acts while the service is on this playlist. The title is set only when the title view
	 * is not yet cached. Before posting the progress updater on the time view, any pending post
	 * there is removed, so repeated calls do not stack a second chain.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPos = audioService.getPosition();
				if(seekPos == -1)
					setTimeText("0:00");
				else
					setTimeText(TimeFormatter.format(seekPos));

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayControls(audioService.isPlaying());
		}
	}

	private TextView trackTitleView;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	private int toolbarColor;

    /**
     * Once connected, the cache service preloads audio_cache.dat and then switches to this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;

            trackInfoLoader = null;
        }
    };

    private boolean audioCacheBound;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the thread that builds it. Task callbacks use it to post dialog
     * changes back to that thread.
     */
    private final Handler uiHandler = new Handler();
    private View trackInfoView;

	private int lastRotation = -1;

	/**
	 * Checks playlist identity with isSamePlaylist, not object equality. This test gates the
	 * controls, next and previous, and the service broadcasts.
	 */
	private boolean isPlayingThisPlaylist()
	{
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds requires Settings.System.canWrite. Earlier versions
	 * are treated as always allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means the device
	 * cannot use a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager service = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
    	// The playlist row index becomes the menu item id, and the group id selects the action: 6
    	// track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share. An
    	// invalid index adds nothing.
    	int itemIndex = itemId;

		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The item id carries the playlist row and the group id the action. Groups 1 to 3 first
		// need write-settings access; without it the system settings screen is requested, and the
		// flow resumes in onActivityResult.
		if (id != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
			case 1:
				if (ringtoneEnabled)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						setRingtoneWithPermission(groupId, id);
					}
					else
						requestWriteSettingsPermission(groupId, id);
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						setRingtoneWithPermission(groupId, id);
					}
					else
						requestWriteSettingsPermission(groupId, id);
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						setRingtoneWithPermission(groupId, id);
					}
					else
						requestWriteSettingsPermission(groupId, id);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem trackItem = null;
						trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							// If the description is empty, the app name is used instead, as in the
							// options-menu share.
							String subjectText = describeItem(trackItem);
							if (subjectText.length() == 0)
							{
								String shareSubject = AppInfo.getAppName(this, accentColor);
								subjectText = getString(R.string.listening_to, shareSubject);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subjectText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6: //Track info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null)
					{
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			default:
			  	// Other group ids: 12 downloads, 19 deletes, 13 cancels a download, 11 downloads
			  	// and then plays through a pending intent, 18 stops the current track and zeroes
			  	// its cached size, 16 pauses, 17 stops, and 14 and 15 play. Any other id goes to
			  	// super. The cache calls go through a service intent when no cache service is
			  	// held.
			  	switch (groupId)
				{
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
							{
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else
							{
								audioCacheService.delete(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes.next.
							// The play intent carries a pending load intent so the player can
							// reload this playlist from its JSON file.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252350_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);

							Intent playlistLoadIntent = Radio252350_PlaylistManager.createLoadIntent(this, "Radio252350_playlist.json");
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getUri(id), 0);
							RecyclerView.Adapter baseAdapter = this.recyclerView.getAdapter();
							if (baseAdapter != null)
								baseAdapter.notifyDataSetChanged();
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(id), 0);
							RecyclerView.Adapter baseAdapter = this.recyclerView.getAdapter();
							if (baseAdapter != null)
								baseAdapter.notifyDataSetChanged();
						}
					}
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				default:
					return super.onContextItemSelected(item);
				}
				break;
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending action, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult continues from there. Any other
	 * answer, or a dismissal, clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int which, int pos)
	{
		pendingRingtoneType = which;
		pendingRingtonePosition = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingRingtonePosition = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingRingtonePosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingRingtonePosition = -1;
				}
			});
	}

	/**
	 * Created lazily by showToast and reused for every later message.
	 */
	private Toast toast = null;
}
