/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the bottom controls, title and elapsed time in step with the service's
 * local broadcasts. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio252362_PlaylistManager, which hands the result back through a static field and
 * announces it with a broadcast that PlaylistManagerReceiver handles. onStart binds the service
 * and registers three receivers, and onStop undoes both, so UI updates arrive only while the
 * activity is started. Context-menu actions chain permission dialogs to set a track as a system
 * sound, share text, or fetch track details into a progress dialog followed by an info dialog. The
 * shared state is the playlist, the audioService reference, the pending sound request fields and
 * the pending track-info task.
 */
package com.mivorio.dev542436.app514676;

import android.Manifest;
import android.app.AlertDialog;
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

import com.mivorio.dev542436.app514676.AudioService.PlaybackState;
import com.mivorio.dev542436.app514676.Playlist.AdvanceMode;
import com.mivorio.dev542436.app514676.Playlist.LoadMode;
import com.mivorio.dev542436.app514676.Playlist.RepeatMode;
import com.mivorio.dev542436.app514676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes `this` to
 * the adapter three times.
 */
public class Radio252362 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A background colour of -1 keeps the layout's own control colour. applyThemeColors runs in
	 * every case, and when textColor is -1 it falls back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor,
	                                    final int textColor)
	{
		// If the AppBar color is not -1, then the user supplied a color for the AppBar.
		if (backgroundColor != -1)
		{
			// Change the color behind the controls at the bottom of the screen.
			this.toolbarColor = backgroundColor;
			// The lookup can return null. In that case only the icon and text tints from
			// applyThemeColors change.
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252362_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	//region Parent Checking

	int themeColor = -1;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	//endregion

	//region Constants and Fields

	private static boolean defaultEnabled = true;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. This one is the indeterminate
	 * progress dialog, and TRACK_INFO_DIALOG (2) is the result dialog. The two must stay distinct.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Sound type of a set-as-sound request that is waiting on a permission: 1 ringtone, 2
	 * notification, 3 alarm. The same value is the runtime-permission request code. -1 means
	 * nothing is pending, and every accept, deny or cancel path puts both fields back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts, and the accent derived from it. applyThemeColors
	 * replaces both before any view is tinted.
	 */
	private int defaultColor = -536870913;
	private int toolbarAccent = -536870913;
	private int toolbarColor;
	/**
	 * Together these two flags stop onStart and playTrackAt from issuing a second bindService
	 * while a bind is connected or still in progress. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide both whether onCreateItemContextMenu adds the matching entries and
	 * whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on every blinker tick, so the elapsed-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkState = false;

	/**
	 * The item whose details are being fetched. It is saved in the instance state, and its
	 * presence after recreation marks the track info as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata or stream-stats task. It is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and set to null when the result or an error arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose stats lookup failed with an I/O or parse error. Requests
	 * for that URI skip the network and show empty stats. It is volatile, so a write from any
	 * thread is seen by the others.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track to play from the launching intent's "AutoPlayTrack" extra. It is consumed once, by
	 * whichever of onServiceConnected and refreshPlaylistAdapter first has both the playlist and
	 * the service, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Kept only when the menu includes the refresh action. showRefreshAction and hideRefreshAction
	 * expand and collapse its action view to show loading progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the options menu existed. onCreateOptionsMenu replays
	 * the request, and the flag is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * True for a manifest playlist that the manager loads or expands. It decides whether the
	 * refresh action stays in the menu.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Data for the track info dialog, saved in onSaveInstanceState and read back in onCreate, so a
	 * recreated activity can fill the dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int scrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Set true when a configuration-change instance is retained, and false again in onPause.
	 */
	private boolean activityRetained;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Bound to the thread that constructs the activity. Task callbacks post dialog work through it
	 * so the dialog calls run as queued messages on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation.
	 */
	private int displayRotation = -1;

	private String statusText;

	private AudioService audioService;
	/**
	 * The service connection makes the activity and service agree on one playlist, then runs any
	 * autoplay request that was waiting for the service to connect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Later code checks audioService for null, so a binder whose reference yields no
			// service leaves the UI untouched.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update state of playback buttons from service
			updatePlaybackUi();
			// A service that is already paused on this playlist starts the blinker here, because
			// no Paused broadcast will arrive to start it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				// Service is paused - start blinker
				if (blinker != null) {
					blinker.start();
				}
			}

			// An empty service receives the activity's playlist. A service holding the same
			// playlist wins instead, and the activity and adapter switch to the service's instance
			// so both see one current index. A service holding a different playlist is left as it
			// is.
			if (playlist != null && audioService != null) {
				// If the playlist managed by the service is null or empty, then send the playlist for the activity to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// This path plays without checking the service state, unlike
				// refreshPlaylistAdapter. An explicit index takes priority over autoPlayPending,
				// which starts at track 0.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference, so the null checks
			// elsewhere still pass after a disconnect.
			serviceBound = false;
		}
	};

	//endregion

	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the share text as "title (album, artist, year)", using only the non-empty parts,
		// and appends the URI for remote items. For example, title "Song", empty album, artist
		// "Band" and year "1999" give "Song (Band, 1999)". A track with no title falls back to its
		// URI. The result is always wrapped in the listening_to string, even for a null item.
		String nowPlayingText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String genre = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				// The third part comes from item.year even though its local variable is named
				// genre.
				if (hasAlbum || hasArtist || hasGenre)
				{
					trackName += " (";
					if (hasAlbum)
					{
						trackName += album;
						if (hasArtist)
							trackName += ", " + artist;
						if (hasGenre)
							trackName += ", " + genre;
					}
					else
					{
						if (hasArtist)
						{
							trackName += artist;
							if (hasGenre)
								trackName += ", " + genre;
						}
						else
						if (hasGenre)
							trackName += genre;
					}
					trackName += ")";
				}
				if (item.isRemote())
				{
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.uri;
				}
				nowPlayingText = trackName;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// Because of this formatting step the returned message is never empty, whatever the item
		// holds.
		String message = getString(R.string.listening_to, nowPlayingText);
		return message;
	}

	/**
	 * First step of the set-as-sound chain, after write-settings access is confirmed. It records
	 * the request, then either asks for storage permission (through a rationale dialog or
	 * directly) or, if permission is already granted, starts the sound change at once.
	 */
	private void setAsSoundWithPermission(int soundType, int trackIndex)
	{
		// Stored before anything else, because the answer arrives later in
		// onRequestPermissionsResult or a dialog callback, and those read these fields.
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We do not have permission to write to the file system (which we need to do to save an audio file to set it as a sound).
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user before asking again.
				DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case AlertDialog.BUTTON_POSITIVE:
								// The field is read when the button is clicked, not when the
								// dialog is built, so the request code is whatever is pending at
								// that moment.
								ActivityCompat.requestPermissions(Radio252362.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								// Any button other than OK drops the pending request, so a later
								// permission result cannot act on a stale track index.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Back press or a touch outside the dialog cancels the request the same way as the
				// negative button.
				DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, handleClick, handleCancel);
				// Dialog handler sends the request
			}
			else
			{
				// Request permission.
				ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// We have permission to write to the file system.
			switch (soundType)
			{
				// Maps the app's request codes 1, 2 and 3 to RingtoneManager types. Any other
				// value does nothing but still clears the pending state.
				case 1:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because this path completed synchronously and needs no permission
			// callback.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant.
	 * Dismissal without a button goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. Its answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the max age is passed through as
	 * given.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.action.LOAD", null, this, Radio252362_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252362_playlist.json");
		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettings. The
	 * grant is read through canWriteSettings rather than from resultCode. On success the chain
	 * continues to the storage-permission check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Resumes only when both pending fields survived. A track index of -1 means the
			// request was dropped meanwhile.
			case 50:
			{
				// Came back from the request to allow the app to write settings
				if (canWriteSettings()) {
					// We can write settings!
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						// This call re-checks for permission to write to the file system.
						setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					// The user didn't allow the app to write settings
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		// Called for every request code, including 50, so the base class still sees all results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Fills the track-info fields from a live-stream result and shows the info dialog. It clears
	 * the pending state first, so the progress dialog's cancel handler no longer finds a task to
	 * cancel.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats streamStats)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler because this method is called from task
			// callbacks and from posted runnables.
			Runnable runTrackInfo = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String stats = "";
					// Null stats, or the StreamStats.empty() value, produce a dialog with only the
					// title and description. Otherwise the stream's current song is added under
					// the title after a blank line.
					if (streamStats != null && streamStats != StreamStats.empty())
					{
						String newLine = System.getProperty("line.separator");
						// Create the live stream track info

						// First the title, followed by any dynamic information from the stream.
						if (streamStats.getSongTitle().length() > 0)
						{
							trackTitle = item.title + newLine + newLine + streamStats.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						// Next the status of the stream
						String status;
						// Any non-zero status counts as online.
						if (streamStats.status != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						stats += status;

						// Then the live stats
						stats += newLine + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners);
						stats += newLine + getString(R.string.metadata_peak_listeners, streamStats.peakListeners);
						stats += newLine + getString(R.string.metadata_max_listeners, streamStats.maxListeners);
						stats += newLine + getString(R.string.metadata_bitrate, streamStats.bitrate);

					}
					else
					{
						trackTitle = item.title;
					}

					// Live streams have no artist, album or year, so those fields are blanked,
					// which makes onPrepareDialog hide their sections.
					trackShoutcast = stats;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// remember we are showing the dialog
					scrollY = 0;
					showingTrackInfo = true;
					// The first showDialog for this id goes through onCreateDialog, which inflates
					// trackInfoView. onPrepareDialog then fills the view from the fields set
					// above.
					showDialog(TRACK_INFO_DIALOG);	// Show dialog (calls onPrepareDialog)

					isNewBadHtml(item.uri);
				}
			};
			handler.post(runTrackInfo);
		}
	}

	//region Restore User Settings

	private void setShuffleMode(ShuffleMode mode, String message)
	{
		// Update the playlist
		if (playlist != null) playlist.shuffleMode = mode;
		// Update the playlist in the service
		Playlist activePlaylist = null;
		// The mode is written to the activity's playlist and to the service's playlist, which may
		// be a different object, then saved as "PLAYLIST_MODE" in the shared preferences file. A
		// null or empty message skips the toast, which the options menu relies on to switch
		// silently.
		if (audioService != null) activePlaylist = audioService.getPlaylist();
		if (activePlaylist != null) activePlaylist.shuffleMode = mode;
		// Update the SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Update UI
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Mirrors setShuffleMode, but the service is updated through setRepeatMode and the mode is
	 * saved under "REPEAT_MODE". The options menu passes null to skip the toast, and the repeat
	 * indicator passes a message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Update the playlist in the service
		if (audioService != null) audioService.setRepeatMode(mode);
		// Update the playlist
		if (playlist != null) playlist.repeatMode = mode;
		// Update the SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Update UI
		if (message != null && message.length() > 0)
			showToast(message);
	}

	//endregion

	//region Options Menu Handling

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adjusts the inflated menu to the activity's state before handing it to the base class's
		// three-argument variant.
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar as an icon when showShareAction is set, and removed
		// entirely otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for manifest playlists. Its reference is kept so that
		// progress requested earlier (startProgressPending) can be shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inf, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";
				// Prefers the service's now-playing text, which may belong to another playlist.
				// Text equal to the no_track string is ignored, and remote items get their URI
				// appended.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, text);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service has no current track but this playlist has a
					// current index. buildNowPlayingText supplies the full message in that case.
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}

				// With no track to describe, the share text names the app instead.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			// Repeat choices count as handled only when a playlist exists. Otherwise handled stays
			// false and the item goes on to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// handled stays false here, so after changing the mode the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// Saves the list position and player state first, so the adapter refresh that follows
			// the PLAYLIST_EXPANDED broadcast can restore the scroll.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Stop is sent as a service intent using the action name the service reports, not as a
			// direct call.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		// Anything not marked handled goes on to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	//endregion

	//region Activity and Task Utilities

	private SharedPreferences getPrefs()
	{
		// This named file holds the shuffle and repeat modes. It is separate from getPreferences,
		// which restoreListScroll and savePlaybackState use for per-activity scroll and player
		// state.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistModeSetting()
	{
		// Determine the current shuffle mode for the playlist.
		ShuffleMode result = null;
		// Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL. Saved
		// preferences are not read here.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else
			if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * True when the service currently holds this playlist, whether it is playing, paused or
	 * stopped. Both sides must exist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null && playlist != null)
		{
			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlayingThisPlaylist;
	}

	private void restoreListScroll()
	{
		// Defaults to the top of the list when no position was ever saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void savePlaybackState()
	{
		// Does nothing before onCreate has created the layout manager.
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, for example when the list is empty, so 0 is
			// stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException. Callers pass only those constants, after mapping the app's
		// codes 1 to 3.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return soundTypeName;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// blocks ringtones.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no per-app write-settings grant to check, so the answer is true.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings page for this package with
	 * request code 50. onActivityResult picks the chain up from there. The pending fields are set
	 * first because that result can arrive after recreation of the listener closures.
	 */
	private void requestWriteSettings(final int type, final int trackIndex)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case AlertDialog.BUTTON_POSITIVE:
						// Go to system settings to request permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
						startActivityForResult(intent, 50);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, handleClick, handleCancel);
	}

	/**
	 * Gives a freshly loaded or expanded playlist to the service while keeping its place. Callers
	 * have already stored newPlaylist in activity.playlist. If the service holds a different
	 * playlist, the method returns without touching it. Otherwise the current index is carried
	 * over and the old list's playback state is copied before setPlaylist.
	 */
	private static void adoptPlaylist(Radio252362 activity, Playlist newPlaylist)
	{
		if (activity.audioService != null && newPlaylist != null)
		{
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null)
			{
				// Called once a service playlist is known to exist and before the lists are
				// compared.
				Playlist.prepare();

				// Lists that are already equal keep the index they have. Only a differing but
				// same-identity list needs its current index remapped.
				if (!serviceList.equals(activity.playlist))
				{
					// Check if the new list contains the previous list.
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					// Try to find the item you were listening to in the new list.
					int newIndex = serviceList.getCurrentIndex();
					// The service list's current index is reused only if it still points at the
					// item the service is playing. Otherwise the playing item is searched for in
					// the new list, first as an item and then by URI. For example, if index 4
					// holds a different item and the playing item sits at 2 in the new list, the
					// new current index becomes 2.
					if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), activity.audioService.getCurrentItem()))
					{	// Try to find the audio item that is currently playing in the new list.
						AudioItem audioItem = activity.audioService.getCurrentItem();
						newIndex = (audioItem != null) ? newPlaylist.indexOf(audioItem) : -1;
						if (newIndex == -1 && audioItem != null)
							newIndex = newPlaylist.indexOfUri(audioItem.uri);
					}
					// An index not found (-1) or out of range leaves the new list's current index
					// as built.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// Use the playback state of the old list for the new list
				newPlaylist.playerState = activity.audioService.getState();
			}
			// Reached when the service has no playlist, or when it holds this same playlist.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String filename)
	{
		// False while the cache service is not connected and for a null or empty filename.
		// Otherwise it checks the file at the service's cache path.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Last step of the set-as-sound chain. Checks run in this order: external storage mounted,
	 * playlist present, valid track index, not a live stream, and telephony for ringtones.
	 * SetRingtoneService then does the work and answers through SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int trackIndex, int soundType)
	{
		// Set the audio file as a sound in the Android system.
		if (isExternalStorageMounted())
		{
			// A pending index of -1, or one that is out of range, gives a null item and the error
			// toast below.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones need telephony, while notification and alarm sounds do not.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, its playlist folder and the RingtoneManager type are all the
					// service needs to locate and register the file.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else {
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
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes trackIndex current on the activity's playlist, hands that playlist to the service and
	 * sends the play action with the index. It needs recyclerView, created in onCreate. It reads
	 * the item through the adapter at the same index, and does nothing without an item or a
	 * service.
	 */
	private void playTrackAt(int trackIndex)
	{
		// Start the music player pointed at a specific track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The adapter is expected to show this same playlist, so its index matches the playlist's.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// A null trackTitleView makes updatePlaybackUi fetch the title again instead of
			// keeping the old one.
			trackTitleView = null;		// So UI will be forced to update when broadcast message is received
			// If the service is not yet bound, the play intent doubles as the bind intent, and
			// onServiceConnected refreshes the UI once it connects.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Starts a manifest expansion. The resource array ids go to the manager in the intent, while
	 * the empty named playlist that carries the name and modes goes through the manager's static
	 * current-playlist field. The manager answers with PLAYLIST_EXPANDED or ERROR and saves the
	 * result itself because SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the manifest.
		Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252362_PlaylistManager.class);

		// The name, load mode and owner class match the ones onCreate uses, and repeat starts OFF.
		// The receiver later copies the user's repeat and shuffle modes from the old list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252362/radio_playlist_23";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeSetting();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist listBuilder = expander.build();
		// Must be set before startService, because the manager reads this static field when it
		// handles the intent.
		Radio252362_PlaylistManager.setCurrentPlaylist(listBuilder);

		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252362_track_files);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252362_track_titles);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252362_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252362_track_types);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252362_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Set progress bar in ActionBar
		showRefreshAction();
	}

	/**
	 * Picks the control tint and tints the play, pause and stop icons plus the title and time
	 * texts. A color of -1 means the toolbar theme's text colour, or the previous defaultColor
	 * when no toolbar theme is set. The accent is derived from the chosen tint but only stored.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			defaultColor = color;
		}
		// The accent starts as the tint and is replaced only when a toolbar theme exists.
		toolbarAccent = defaultColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), defaultColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(defaultColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(defaultColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
	}

	//region Timer Used For Blinking UI

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the elapsed-time view. The Preparing, Stopped and Playing handlers
			// stop the blinker and force the view visible, because it may have been left
			// invisible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	//endregion

	//region Activity Stuff

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Steps run in order: controls inflated, buttons wired, saved state restored, playlist
		// built or requested, then theme tints applied. applyThemeColors runs last because it
		// looks up the control views inflated here.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252362_activity_title);

		// The music controls are in a ViewStub.
		ViewStub viewStub = findViewById(R.id.music_controls);
		// Inflating the ViewStub replaces it with the radio controls layout. setInflatedId(NO_ID)
		// keeps the layout's own ids.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View result = viewStub.inflate();
			if (result == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub has been inflated, since they live in the
		// inflated layout.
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
		// The size of the adapter content doesn't affect the layout.
		recyclerView.setHasFixedSize(true);
		// Create a LinearLayoutManager and set it on the view.
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// themeColor is only read by the share fallback text, through AppInfo.getAppName.
		if (themeColor == -1)
			themeColor = AppInfo.getAccentColor(this);

		boolean trackInfoShowing;
		// A recreated activity restores the dialog data, status text and refresh flags. Keys must
		// match those written in onSaveInstanceState.
		if (savedInstanceState != null) {

			//region Get the flag that indicates if track info was displayed.
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrackItem means a lookup was in progress, which counts as track
			// info showing for the load below.
			if (pendingTrackItem != null)
			{
				trackInfoShowing = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			//endregion

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title before any broadcast arrives. The view may not be found yet, but
			// statusText is kept either way.
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoShowing = false;
		}
		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			// The intent may tell us to start playing a specific item in the playlist.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only onServiceConnected and refreshPlaylistAdapter consume autoplay requests.
		autoPlayPending = false;

		// When the manager is idle, the playlist is either built at once or a load is started.
		// When it is busy, the activity waits for its broadcast.
		if (!Radio252362_PlaylistManager.isLoading(this))
		{
			// The Playlist Manager is not loading a playlist. We will need to either load the playlist or expand the manifest.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252362_track_types, R.array.Radio252362_track_files);
			// A non-expandable playlist is built synchronously from the four resource arrays, and
			// the adapter is shown immediately.
			if (!playlistExpandable)
			{
				// Build the playlist immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252362/radio_playlist_23";
				expander = expander.fromResources(this, R.array.Radio252362_track_files, R.array.Radio252362_track_titles, R.array.Radio252362_track_descriptions, R.array.Radio252362_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistModeSetting();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
			else
			{
				// Ask the playlist manager to load the playlist.
				needRefreshAction = true;
				// While track info is, or was, showing, the load asks for a maximum age of 0
				// instead of one day (86,400,000 ms = 24 × 60 × 60 × 1000). The PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast finishes the job.
				long maxAgeMillisecs = (showingTrackInfo || trackInfoShowing) ? 0 : 86400000; // One day
				loadPlaylist(maxAgeMillisecs);
				// Will get a broadcast message when the manager finishes
			}
		}
		else
		{
			// The Playlist Manager is already busy loading or expanding a manifest.
			if (savedInstanceState == null)
			{
				// The chained assignment sets both flags from one isExpandable call. After
				// recreation both come from the bundle instead.
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252362_track_types, R.array.Radio252362_track_files);
			}
			// An expansion already running shows progress now, since the PLAYLIST_EXPANDED
			// broadcast will hide it.
			if (Radio252362_PlaylistManager.isExpanding(this))
			{
				// Already expanding, so tell user
				showRefreshAction();
			}
		}

		// Set the volume control stream type to STREAM_MUSIC.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad in first content layout
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme default for now. onToolbarSwatchReady may apply a supplied colour later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Show ad in first content layout
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Stores the dialog, lookup, status and refresh state under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// Save the state of any dialogs and any current operations (e.g. Getting Track Info)
		super.onSaveInstanceState(savedState);
		// Stored only while a lookup is running. Its presence on restore marks track info as
		// showing.
		if (pendingTrackItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is up. Otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				scrollY = scroll.getScrollY();
				savedState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and player state are saved on every pause, so restoreListScroll sees
		// the latest position.
		savePlaybackState();

		activityRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity instance is being retained across the configuration change.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the service and registers three local receivers. Each is guarded by null or flag
	 * checks, so a repeated onStart never double-registers or double-binds, and onStop resets them
	 * all.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read the source type from the preferences
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// The service intent carries PLAYER_TYPE 3, the same value written to
			// audioService.playerType throughout the activity.
			serviceBinding = true;
			Intent startAudioService = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			startAudioService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(startAudioService, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the broadcast receiver
		if (audioReceiver == null)
		{
			// One receiver covers every service event the UI reacts to. Its category must match
			// the one the broadcasts carry.
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Create the ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create the playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Initialize the state of UI elements that relate to the audio service
		updatePlaybackUi();
	}

	/**
	 * Syncs title, elapsed time and play/pause with the service, but only when it holds this
	 * playlist. It does nothing until the service is connected.
	 */
	private void updatePlaybackUi()
	{
		// updatePlayControls also forces the controls to "not playing" for other playlists.
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Show the name of the track that is playing.
			if (!audioService.hasCurrentTrack()) {
				setCurrentTimeText("0:00");
			}
			else
			{
				// If the track title is blank, then update it.
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitleText(trackTitle);
				}
				// A position of -1 from the service is shown as "0:00".
				int seekValue = audioService.getPosition();
				if (seekValue != -1)
					setCurrentTimeText(TimeFormatter.format(seekValue));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying())
				{
					// Any pending tick is removed before posting a new one, so repeated calls keep
					// one one-second update chain rather than stacking several.
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}

			boolean playingOrStreaming = audioService.isPlaying();
			updatePlayControls(playingOrStreaming);
		}
	}

	/** Keep track of cache services state */
	private boolean cacheBound;
	/**
	 * Set by cacheServiceConnection. cachedFileExists and the context-menu download actions check
	 * it for null and fall back to service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * On connect it preloads the shared cache file and then switches to this activity's own cache
	 * file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252362_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Synchronizes the cache states with the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a check.
		 */
		Radio252362 activity;

		@Override
		protected void onCancelled () {

		}

		/**
		 * Walks the playlist in the background, bringing each cache entry's flag and state in line
		 * with files on disk and the service's playback. Returns true when anything changed, and
		 * stops early once cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Files count as saved only while caching is enabled. With it off, every cached
				// flag is cleared and DOWNLOADED entries fall back to NONE.
				boolean saveAlwaysDownload = CacheSettings.isCacheEnabled();
				boolean saveQueuedItems = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, comparisons use AudioItem.empty(),
					// and the playingThisPlaylist checks below keep any item from being treated as
					// current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count; i++)
					{
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								// Cache contains an entry for the item
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A set flag with no file behind it is cleared. A DOWNLOADED entry
								// without the flag either gets the flag (file present) or drops
								// back to NONE.
								if (cacheItem.cached)
								{
									boolean isAlreadySaved = saveAlwaysDownload && activity.cachedFileExists(cacheItem.fileName);
									if (!isAlreadySaved)
									{
										// The bit was set, but there is no corresponding file, so clear the bit.
										activity.audioCacheService.setFlag(uri, false);
										modified = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isAlreadySaved = saveAlwaysDownload && activity.cachedFileExists(cacheItem.fileName);
										if (isAlreadySaved)
										{
											activity.audioCacheService.setFlag(uri, true);
										}
										else
										{
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								// QUEUED entries restart their download when auto-download is on,
								// except for live streams and items that cannot be downloaded.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Correct state for queued and playing items
								if (saveQueuedItems && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on anything other than the
									// service's current item of this playlist is stale and becomes
									// STOPPED.
									if (!playingThisPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// Service state dominates the cache state.
							if (playingThisPlaylist && isCurrentItem)
							{
								// The service's own state always wins for its current item:
								// playing becomes STREAMING or PLAYING, and paused becomes PAUSED.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									modified = true;
								}
								else
								if (activity.audioService.isPaused())
								{
									// Service is paused
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Service has not been connected.
					for (int i = 0, count = activity.playlist.size(); i < count; i++)
					{
						// Without a service only the file and flag reconciliation runs, so no
						// playback states are corrected.
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean isAlreadySaved = saveAlwaysDownload && activity.cachedFileExists(cacheItem.fileName);
									if (!isAlreadySaved)
									{
										// The bit was set, but there is no corresponding file, so clear the bit.
										activity.audioCacheService.setFlag(uri, false);
										modified = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isAlreadySaved = saveAlwaysDownload && activity.cachedFileExists(cacheItem.fileName);
										if (isAlreadySaved)
										{
											activity.audioCacheService.setFlag(uri, true);
										}
										else
										{
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				// Cache service is not connected
			}
			return modified;
		}

		/**
		 * The unboxed flag triggers a full adapter refresh, but only when the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean modified = (boolean)result;

			if (!isCancelled() && modified)
			{
				// Refresh the UI if anything was changed
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	private CacheSyncTask cacheTask;

	/**
	 * Mirrors onStart and stops background work. An expandable playlist is saved unless the
	 * manager is already saving. Then the cache task and blinker stop, the service is unbound,
	 * receivers are unregistered and the progress updates end.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the adapter contents if it is a manifest playlist.
		if (playlistExpandable)
		{
			// Skipping while a save is running avoids starting a second save of the same file.
			if (!Radio252362_PlaylistManager.isSaving(this))
				savePlaylistToFile();
		}

		// cancel(true) also interrupts the running background pass.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinker != null)
		{
			blinker.stop();
		}

		// Both flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Cleared so the title and seek bar are looked up again, and the title refreshed, after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A manifest playlist is refreshed on return. The manager's last status picks the path:
	 * EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload or re-expand the playlist if it comes from a manifest.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// The ad refresh above runs for expandable playlists whatever status is read.
			PlaylistStatus status = Radio252362_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000); // (24 * 60) * 60000
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the lookup keeps its completion callback from working with dialogs of a
		// destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	//endregion

	//region Permissions

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types from setAsSoundWithPermission. An empty
		// grantResults array, as in an interrupted request, counts as denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every result, granted or not, so the request is finished either way.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	//endregion

	//region Broadcast Receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone was saved
			}
			else
				if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
				{

				}
		}

	}

	/**
	 * Turns the manager's broadcasts into playlist updates. LOADED and EXPANDED install the
	 * manager's static current playlist, keeping the user's repeat and shuffle modes. NOT_LOADED
	 * falls back to expansion, and ERROR_EXPANDING stops the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it reflects whether the service had
				// no playlist or the old one.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistModeSetting();
				// The loaded list arrives through the manager's static field, not in the intent. A
				// null value leaves everything unchanged.
				Playlist listBuilder = Radio252362_PlaylistManager.getCurrentPlaylist();
				if (listBuilder != null) {
					playlist = listBuilder;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(Radio252362.this, playlist);

					refreshPlaylistAdapter();
					// The freshly loaded list is written back to the JSON file through the
					// manager.
					savePlaylistToFile();

					// Gives the service the new list even when adoptPlaylist already did, provided
					// it was playing the old one.
					if (samePlaylist) {
						// The service was using this playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						// Service is paused - start blinker
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The file may be stale or not there - need to expand it.
				expandPlaylist();
			}
			else
				if ("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					// The same steps as LOADED, without the save, since the expansion was started
					// with SAVE_AFTER_EXPANDING. Progress is hidden even when no list arrived.
					boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

					RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
					ShuffleMode shuffleMode = getPlaylistModeSetting();
					Playlist listBuilder = Radio252362_PlaylistManager.getCurrentPlaylist();
					if (listBuilder != null)
					{
						playlist = listBuilder;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						adoptPlaylist(Radio252362.this, playlist);

						refreshPlaylistAdapter();

						if (samePlaylist)
						{
							// The service was using this playlist.
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

					}
					// Collapses the refresh progress started by expandPlaylist.
					hideRefreshAction();
				}
				else
					if ("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
					{
						// Right now we don't do anything if the playlist is saved
					}
					else
						if ("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.broadcast.ERROR".equals(action))
						{
							// The status is sent as an enum name. A name not in PlaylistStatus
							// would make valueOf throw IllegalArgumentException.
							String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
							if (statusName != null)
							{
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

	/**
	 * Keeps the controls in step with the service. Every broadcast is ignored unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Read before the playlist check, then used for the action comparisons below.
			String action = intent.getAction();

			// These broadcasts keep the UI updated if we are playing this playlist.
			if (!isPlayingThisPlaylist())
				return;

			// The state arrives as a PlaybackState name. Each case sets the play/pause buttons,
			// the blinker, the seek bar and the title for that state.
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

				// The state indicates to us if we need to update the play/pause buttons
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
					// A new track is starting, so the title is taken from the service. The time is
					// reset and shown steadily, and the pause button appears.
					case Preparing:
						// Change track title
						if (audioService != null)
						{
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitleText(trackTitle);
						}
						updatePlayControls(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// The seek bar may not have been found yet, so it is looked up here before
					// being reset.
					case Stopped:
						// Reset the slider and time
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						// Update the controls so they show the PLAY button
						updatePlayControls(false);
						// Make sure blinking UI is shown
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is cleared, unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					// updatePlaybackUi also restarts the one-second progress updates.
					case Playing:
						// Update the UI with the correct track info and title and time
						updatePlaybackUi();
						// Update the controls so they show the PAUSE button
						updatePlayControls(true);
						// Make sure blinking UI is shown.
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and blinks the elapsed time until another state
					// arrives.
					case Paused:
						// Update the controls so they show the PLAY button
						updatePlayControls(false);
						// Start blinking UI
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Rows show per-track state, so every state change redraws all visible items.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Check if adapter has been created yet.
				if (adapter != null)
				{
					// Tell the adapter to update all displayed items.
					adapter.notifyDataSetChanged();
				}
			}
			else
				if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position moves the seek bar when it exists, and always updates the time
					// text.
					if (seekBar != null)
					{
						int seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						String time = TimeFormatter.format(seekPos);
						setCurrentTimeText(time);
					}
					else
					{
						int seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
						String time = TimeFormatter.format(seekPos);
						setCurrentTimeText(time);
					}
				}
				else
					if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
						// An empty text shows no_track. While stopped, a non-empty text blanks the
						// title unless it already reads no_track.
						if (nowPlayingText == null || nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.no_track);
						}
						else {
							// If we are stopped and the old track title is not "No Track", then clear the title.
							if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
						setTrackTitleText(nowPlayingText);
					}
					else
						if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
						{
							// ignore
						}
						else
							if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
							{
								String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
								if (errorMessage != null) {
									setTrackTitleText(errorMessage);
								}
							}
		}
	}

	//endregion

	//region UI Access Methods

	private void setTrackTitleText(String text)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState and the
		// Stopped checks see the latest title.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/** Updates the playback position once a second while the service is playing. */
	private Runnable progressRunnable = new Runnable()
	{
		// A one-second tick that re-posts itself only while the service is playing, so the chain
		// ends by itself on pause or stop. It is posted on the seek bar when one exists, otherwise
		// on the time view.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 shows "0:00".
					int seekValue = audioService.getPosition();
					if (seekValue != -1)
					{
						seekBar.setProgress(seekValue);
						String time = TimeFormatter.format(seekValue);
						setCurrentTimeText(time);
					}
					else
					{
						seekBar.setProgress(seekValue);
						setCurrentTimeText("0:00");
					}
					// Re-posts through the same view it updates, continuing the chain.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int seekValue = audioService.getPosition();
					if (seekValue != -1)
					{
						String time = TimeFormatter.format(seekValue);
						setCurrentTimeText(time);
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void updatePlayControls(boolean playing)
	{
		// Only show the pause button while this playlist is playing
		if (playing && !isPlayingThisPlaylist())
			playing = false;

		// Play and pause are mutually exclusive: exactly one is VISIBLE and the other GONE. They
		// are looked up lazily in case onCreate ran before the controls existed.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It restores the
	 * scroll position, then consumes a waiting autoplay request if the service is connected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter gets the activity three times, once for each listener role, and the row
		// layout specific to this radio list.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252362);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after the adapter has data, so the saved position exists in the list.
		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist. A
			// service that is playing anything, or paused on this list, is left alone, but the
			// request is still consumed.
			if (autoPlayTrackIndex >= 0)
			{
				// Play the requested track if the service is stopped, or paused on another playlist.
				boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else
			if (autoPlayPending)
			{
				boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void showRefreshAction()
	{
		// Set progress bar in ActionBar
		if (refreshMenuItem != null)
		{
			// The refresh item's expanded action view is the progress display. Without the item
			// yet, startProgressPending lets onCreateOptionsMenu show it later.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Safe to call with no menu item. It always clears the pending request so a later
	 * onCreateOptionsMenu will not show progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	//endregion

	//region Playlist Adapter Handlers

	@Override
	public void onItemClick(int trackIndex)
	{
		// A negative index from the adapter is ignored.
		if (trackIndex < 0)
			return;

		// Play the selected track. The music player plays only ONE playlist at a time.
		playTrackAt(trackIndex);

		// Report action to analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position, which
	 * onContextItemSelected decodes. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item. Otherwise the header falls back to a
				// generic title.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony, matching the check in
			// setSoundFromItem.
			if (ringtoneEnabled)
			{
				if (hasTelephony())
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Routes the bottom controls. Play, pause and stop always go through service intents. Previous
	 * and next use the service only when it holds this playlist and otherwise move the local
	 * current index. The shuffle and repeat indicators cycle modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always makes this activity's playlist the service's, replacing whatever
					// it held. The track index is the playlist's current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);
					// Report action to analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingThisPlaylist implies audioService is not null, so the service call is
				// safe here.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistModeSetting
				// reports.
				if (getPlaylistModeSetting() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and treats a missing playlist or mode
				// as OFF.
				RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode)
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
	 * Decodes entries built by onCreateItemContextMenu: the group id selects the action and the
	 * item id is the track index. Any recognised group returns true even if its guard skips the
	 * action, and group 0 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				default:
				case 0:
					return super.onContextItemSelected(item);

				// Sound types first need the write-settings grant. Without it requestWriteSettings
				// runs first, and the chain resumes in onActivityResult.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setAsSoundWithPermission(1, trackIndex);
						else
							requestWriteSettings(1, trackIndex);
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setAsSoundWithPermission(2, trackIndex);
						else
							requestWriteSettings(2, trackIndex);
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setAsSoundWithPermission(3, trackIndex);
						else
							requestWriteSettings(3, trackIndex);
					}
					break;
				// Share text comes from buildNowPlayingText for the chosen track. The intent
				// starts only when an item was found.
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Showing the progress dialog starts the lookup, because onPrepareDialog reads
				// pendingTrackItem.
				case 6:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG); // showDialog(int id) calls onPrepareDialog()
						}
					}
					break;
				}
				// Downloads the track and plays it when done. The play intent carries the track,
				// playlist id, manager prefix and a pending reload of the playlist JSON. It is
				// wrapped in a PendingIntent handed to the cache service, directly or through a
				// DOWNLOAD intent when unbound.
				case 11:
				{
					// Download the track and play it when the download completes.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A separate RequestCodes.next() value is used for each PendingIntent,
							// so the loader and the play request are never merged into one.
							int requestId = RequestCodes.next();
							Playlist tempList = playlist;

							String trackTitle = audioItem.title;

							Intent startPlayer = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
							startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
							startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (tempList != null)
								startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", tempList.id);
							startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252362_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);

							// Pass along an intent that reloads the playlist.
							Intent loadPlaylist = Radio252362_PlaylistManager.createLoadIntent(this, "Radio252362_playlist.json");
							// Lets the audio service reload this playlist from its file when the
							// download finishes.
							PendingIntent pendingPlaylistLoader = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
							startPlayer.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoader);

							PendingIntent intent = PendingIntent.getService(this, requestId, startPlayer, 0);
							if (intent != null) {
								// With the cache service bound it is called directly. Otherwise
								// the same request goes as a DOWNLOAD intent with AUTOPLAY true.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, intent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", intent);
									startService(cacheIntent);
								}
								// Report action to analytics
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without autoplay, and only for downloadable, non-live items.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent enqueueIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									enqueueIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
									enqueueIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
									startService(enqueueIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service. Without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Both groups simply play the chosen track.
				case 14:
				case 15:
					playTrackAt(trackIndex);
					// Report action to analytics
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Resets the cached size of the track to 0, stopping playback first when it is the
				// service's current track. The adapter redraws only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							updated = true;
						}
						if (updated) {
							// Force the list items to update their cache status
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	//endregion

	private static String getEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//region Save Playlist

	private void savePlaylistToFile() {
		// Save the whole playlist so we can recreate it when the playlist is loaded again
		Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252362.PlaylistManager.action.SAVE", null, this, Radio252362_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252362_playlist.json");
		// The playlist reaches the manager through its static field, since the intent carries only
		// the file name. The field must be set before startService.
		Radio252362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//endregion

	//region Dialogs

	protected static final int TRACK_INFO_DIALOG = 2;

	/**
	 * One Toast instance is created lazily with empty text and reused for every message. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the info dialog from the track fields, or for the progress dialog starts the lookup
	 * for pendingTrackItem. Preparing the progress dialog is what launches the task, and each
	 * callback removes it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Filled only while showingTrackInfo is set and the view from onCreateDialog
				// exists. Each section's heading, line and text are hidden together when its value
				// is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackTitle == null || trackTitle.length() == 0)
							titleText.setText(getString(R.string.track_has_no_title));
						else
							titleText.setText(trackTitle);
					}

					View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View line = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.album_heading);
					line = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.year_heading);
					line = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					heading = (View) trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is restored through a post, so it runs after
							// the description has been laid out. It is applied only when a
							// description is present.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
					break;
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG:
			{
				// With no pending item the progress dialog is removed through a post, since it is
				// still being shown at this point.
				final AudioItem item = pendingTrackItem;
				if (item == null)
				{
					// Nothing to look up, so close the progress dialog.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
					break;
				}
				// Live streams get only stream stats. A URI that failed before goes straight to
				// empty stats without another request.
				if (item.type.isLiveStream())
				{
					// For a live stream, you can only obtain Shoutcast track info.
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask2.DownloadListener2 statsListener = new StreamInfoTask2.DownloadListener2()
						{
							@Override
							public void onStreamStats(StreamStats streamStats)
							{
								showTrackInfo(item, streamStats);
							}

							@Override
							public void onError(String uri, int code)
							{
								// Only I/O and parse errors mark the URI as bad. Other error codes
								// allow a retry next time.
								if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
									lastBadHtml = uri;
								pendingTask = null;
								pendingTrackItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Toast.makeText(Radio252362.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask2 statsTask = new StreamInfoTask2(statsListener);
						pendingTask = statsTask;
						statsTask.execute(new String[] { item.uri });
					}
					else
					{
						// Shows the dialog with only the title and description.
						StreamStats streamStats = StreamStats.empty();
						showTrackInfo(item, streamStats);
					}
				}
				else
				{
					// Get the metadata for the track.
					pendingTrackItem = item;
					// Shared by the asset and remote lookups. A null info gives empty fields, and
					// an empty title falls back to the item's title.
					TrackInfoListener infoListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							String title = info != null ? info.title : "", album = info != null ? info.album : "";
							String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							trackTitle = (title != null && title.length() > 0) ? title : item.title;
							trackAlbum = album;
							trackArtist = artist;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = item.description;
							scrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					// Assets are opened relative to the playlist folder when one is set. For
					// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						pendingTask = assetInfoTask;
						try {
							String filename = item.uri;
							String parentFolder = playlist != null ? playlist.folder : null;
							if (parentFolder != null && !"".equals(parentFolder))
								filename = parentFolder + "/" + filename;
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows the title and
							// description, through showTrackInfo with no stats.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// The track is a remote file.
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						// Non-asset, non-live items are read from their URI by StreamInfoTask.
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
		}
	}

	/**
	 * False for a null URI and for the URI that last failed, so only other streams are fetched.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView,
	 * which onPrepareDialog and onSaveInstanceState read. Both OK and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// This dialog view contains text views that are set in onPrepareDialog.

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			}
			case GETTING_TRACK_INFO_DIALOG: {
				// Cancelling the progress dialog cancels the running lookup and clears the pending
				// item, so a late callback finds nothing to show. With no task running, the dialog
				// is simply dismissed.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	//endregion
}
