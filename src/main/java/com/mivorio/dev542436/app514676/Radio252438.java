/*
 * Displays a radio playlist in a RecyclerView and drives a bound AudioService through intents,
 * keeping a control panel up to date from local broadcasts about play state, position and
 * now-playing text. The playlist is either built at once from resource arrays or loaded and
 * expanded asynchronously by Radio252438_PlaylistManager, which reports through
 * PlaylistManagerReceiver and hands the list over through its static get/setLoadedPlaylist slot.
 * The playlist field is shared with the service: updateServicePlaylist and onServiceConnected pass
 * lists back and forth so both keep the same current track. onStart binds the service and
 * registers three receivers, and onStop saves the list, unbinds and unregisters them again.
 * Per-item context menus lead to a track info flow, a progress dialog whose onPrepareDialog starts
 * a fetch that ends in an info dialog, and to a ringtone flow that passes through the
 * write-settings screen and the storage permission before SetRingtoneService is started.
 */
package com.mivorio.dev542436.app514676;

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
 * Implements the click listener for the control panel buttons and both PlaylistAdapter callbacks;
 * setupList passes this activity to the adapter for each role.
 */
public class Radio252438 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * True when the resource arrays describe a playlist the manager service has to expand;
	 * onCreate then loads it through the service instead of building it from resources, and
	 * onRestart and onStop reload or save the list only when it is set. Kept across recreation
	 * through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupList and onServiceConnected start track 0 and then clear it; onCreate resets
	 * it to false on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity returns its non-configuration instance during a configuration change,
	 * and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry; with these initial values the ringtone,
	 * notification and alarm entries are left out.
	 */
	private boolean alarmSoundAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar as an
	 * always-shown icon or is removed from the menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Rotation of the default display as read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means no request.
	 * setupList or onServiceConnected consumes it by resetting it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable below
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Last text given to setTrackTitle, including an empty one. It is saved with the instance
	 * state and put back into the title view in onCreate, and the Stopped handling compares it
	 * with the no_track string.
	 */
	private String statusText;

	private boolean cacheServiceBound;

	/**
	 * Content view of the TRACK_INFO_DIALOG, inflated in onCreateDialog and filled by
	 * onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog: read from its scroll view in onSaveInstanceState
	 * while the dialog is open, reapplied in onPrepareDialog, and reset to 0 whenever
	 * showTrackInfo fills in a new track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are set by showTrackInfo, survive recreation through the saved state
	 * and are shown by onPrepareDialog, which hides each section whose string is null or empty; a
	 * missing title shows track_has_no_title instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable, and a non-null value
	 * after recreation makes onCreate treat track info as pending, so the playlist is requested
	 * with a max age of 0. Cleared when a fetch finishes, fails with a callback or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose stats request failed with an I/O or parse error;
	 * isNewBadHtml compares against it so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be on screen; cleared by its OK button or by
	 * cancelling it. onPrepareDialog fills the dialog only when it is set, and onCreate passes a
	 * max age of 0 to loadPlaylist while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet read; onCreate fills it from AppInfo, and the share fallbacks pass it to
	 * AppInfo.getAppName.
	 */
	int accentColor = -1;

	// Context menu group IDs for playlist items
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Context menu items are added with one of these as the group ID and the playlist position as
	 * the item ID, so onContextItemSelected switches on the group and reads the position back from
	 * getItemId.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	/**
	 * The GROUP_ values are handled in onContextItemSelected as well; onCreateItemContextMenu here
	 * adds only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int GROUP_CACHE_OFF_ACTION = 11;
	private static final int GROUP_CACHE_ON_1_ACTION = 12;
	private static final int GROUP_CACHE_CANCEL_ACTION = 13;
	private static final int GROUP_PLAY_OFF_ACTION = 14;
	private static final int GROUP_CACHED_PLAY_1_ACTION = 15;
	private static final int GROUP_CACHED_PAUSE_ACTION = 16;
	private static final int GROUP_CACHED_STOP_ACTION = 17;
	private static final int GROUP_CACHED_PLAY_OFF_ACTION = 18;
	private static final int GROUP_REMOVE_FROM_CACHE_ACTION = 19;

	// onCreateDialog Dialog ID's
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * IDs for showDialog and removeDialog; they form a separate space from the context menu
	 * groups, so sharing a value with one of them has no effect.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// For audio play state
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the connection drops.
	 * serviceBindRequested is set when bindService is called and reset by onStop together with
	 * serviceBound, so onStart does not issue a second bind while the first is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Non-null while registered with the LocalBroadcastManager; onStart registers it and onStop
	 * unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// For audio cache
	private AudioCacheService audioCacheService;

	private TrackInfoLoader cacheLoader;

	/**
	 * List shown by the adapter. It can be replaced by a freshly loaded or expanded list, or by
	 * the service's own instance in onServiceConnected so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu expands the
	 * refresh item once it has been created.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and playlist position carried
	 * through the write-settings screen and the runtime permission dialog; -1 in either means
	 * nothing is pending, and the flow resets both when it ends.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	// Control panel
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Found lazily only in the Stopped branch of AudioServiceReceiver and dropped in onStop, so it
	 * may be null while the other paths run; each of them checks for that.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
	 * updateNowPlaying write the service's now-playing text again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Toolbar swatch color last applied to the control panel background by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * One Toast reused by showToast, so repeated shuffle or repeat toggles change the text of a
	 * single message.
	 */
	private Toast toast = null;
	/**
	 * Both are overwritten by applyToolbarColor, which onCreate calls; toolbarThemeColor tints the
	 * control icons and texts.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Builds the share line for an item: the title with any non-empty artist, album and year in
	 * parentheses, separated by commas, followed by the URI after a space for remote items;
	 * without a title the URI alone is used. For example, title Morning, empty artist, album Hits,
	 * year 2001 and a non-remote item give Morning (Hits, 2001). A null item, or one without title
	 * and URI, formats listening_to with an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// We have a title - check for artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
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

				result = title;
			} else {
				// No title, so use the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Handles results from Radio252438_PlaylistManager. The broadcasts carry no list; the loaded
	 * or expanded list is read from the manager's static getLoadedPlaylist slot. Registered in
	 * onStart and unregistered in onStop, so results sent while stopped are not seen here;
	 * onRestart asks for them again through readStatus.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed from the old list before the field is replaced: true when the service
				// holds no list or the same one this activity showed, in which case the service is
				// given the new list below.
				boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat keeps the current list's mode, and shuffle comes from getPlaylistMode.
				Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();

				final Playlist newList = Radio252438_PlaylistManager.getLoadedPlaylist();

				if (newList != null) {
					playlist = newList;

					// Restore the playlist playback mode settings
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlaylistMode;

					// Runs before setupList so that, when the service takes the new list,
					// setupList's isSamePlaylist check compares against the list the service now
					// holds.
					updateServicePlaylist(playlist);

					setupList();

					// Writes the freshly loaded list back through the manager's SAVE action.
					savePlaylist();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// If the service is paused on this list, the elapsed time starts blinking as
					// it does on a Paused broadcast.
					if (audioService != null && (isPlayingThisPlaylist())
									&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list could be loaded, so the list is expanded again from the resource
				// arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load, but without saving, since refreshPlaylist asks
				// the manager to save after expanding; it also stops the refresh progress instead
				// of updating the control panel.
				boolean handToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldPlayListMode = getPlaylistMode();

				Playlist listFromFile = Radio252438_PlaylistManager.getLoadedPlaylist();

				if (listFromFile != null) {
					playlist = listFromFile;

					// Restore the playback mode settings
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlayListMode;

					updateServicePlaylist(playlist);

					// Regenerate the list
					setupList();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Collapses the refresh progress even when no list was returned.
				hideRefreshItem();
			} else if (!"com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The SAVED test before this branch is implied by the ERROR test, so the branch
				// runs only for ERROR broadcasts and a SAVED broadcast has no effect here.
				String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, carrying over the current track where possible
	private void updateServicePlaylist(Playlist newList) {
		// With no list in the service, the new list is simply handed over. Otherwise, unless the
		// service's list is the activity's current list, a service list that isSamePlaylist does
		// not match is left in place and the method returns; a matching one has its current track
		// carried over. When the service had a list, the new list also takes its playback state,
		// and every list handed over gets player type 3.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();

				if (!oldList.equals(playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}

					// The old current index is kept only while it still points at the item the
					// service is playing; otherwise the playing item is searched in the new list,
					// first as an item and then by URI. For example, if that item moved from index
					// 4 to 7 during expansion, indexOf finds 7.
					int index = oldList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();

						if (curItem != null) {
							index = newList.indexOf(curItem);

							if (index == -1) {
								// If no exact match, try the URI
								index = newList.indexOfUri(curItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// A -1 result fails this check and leaves the new list's own current index
					// unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// Preserve the previous playback state
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Inflates the options, then keeps or removes the share and refresh items; refreshMenuItem
	 * keeps the refresh item for showRefreshItem and hideRefreshItem, or is null when the item is
	 * removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh began before the menu existed. showRefreshItem now finds the item, expands
			// it and, because the item is no longer null, clears startProgressWhenReady.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle choices leave handled false, so after setting the mode the item is also passed
	 * to the superclass; the repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through the service's own stop action intent, in the same way
					// as the control panel stop button.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.goto_current_track:
				// Choosing the current track only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.share:
				// Share text comes, in order of preference, from the service's current track with
				// its URI for remote items, then from the playlist's current item, then from the
				// app name.
				String shareText = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0
									&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					// No title available, so use the application name
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.refresh:
				// The visible list position is saved first so setupList scrolls back to it once
				// the expanded list arrives.
				saveListPosition();

				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores everything onCreate reads back under the same key names, so a key renamed here must
	 * be renamed there too.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a fetch is outstanding; onCreate treats its presence as pending track
		// info.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is open; otherwise no offset
		// is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Order matters: the control panel stub is inflated before the buttons are looked up, the
	 * RecyclerView and its layout manager exist before any path that calls setupList, and saved
	 * state is restored before the playlist is requested because that request depends on
	 * showingTrackInfo and the pending track item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252438_activity_title);

		// With NO_ID the inflated root keeps the ID from its own layout instead of receiving one
		// from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the layout just inflated from the stub, so they can be found only
		// after that step.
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

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// True when a track info dialog was open or a fetch was in progress before recreation; it
		// selects a max age of 0 for the playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the control panel title shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so recreating the activity after a rotation does not request
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is requested from it with a maximum age
		// of 86400000 ms, which is 24 hours, or 0 while track info is showing or pending; the
		// result arrives through PlaylistManagerReceiver. A fixed playlist is built at once from
		// the resource arrays and shown.
		if (!Radio252438_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252438_track_types,
					R.array.Radio252438_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252438/radio_playlist_73";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio252438_track_files,
						R.array.Radio252438_track_titles,
						R.array.Radio252438_track_descriptions,
						R.array.Radio252438_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				setupList();
			}
		} else {
			// The manager is already loading or expanding, so no second request is sent and its
			// result is handled by PlaylistManagerReceiver. On a fresh start the expandable flags
			// are computed here, and a running expansion shows the refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252438_track_types,
						R.array.Radio252438_track_files);
			}

			if (Radio252438_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * For TRACK_INFO_DIALOG, copies the trackInfo fields into the dialog views. For
	 * GETTING_TRACK_INFO_DIALOG, starts the fetch for pendingTrackItem, so each showDialog of that
	 * progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Views are filled only while the dialog is meant to be showing and its content view
			// has been inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}

					view.setText(titleText);
				}

				// Each section below follows the same rule: heading, divider line and text are
				// shown together when the value is non-empty, and all three are hidden otherwise.
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailsView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailsView != null) {
						detailsView.setText(trackInfoArtist);
						detailsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				detailsView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailsView != null) {
						detailsView.setText(trackInfoAlbum);
						detailsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				detailsView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailsView != null) {
						detailsView.setText(trackInfoYear);
						detailsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailsView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailsView != null) {
						detailsView.setText(trackInfoShoutcast);
						detailsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				detailsView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailsView != null) {
						detailsView.setText(trackInfoDescription);
						detailsView.setVisibility(View.VISIBLE);

						// Restore the scroll position (e.g. after a configuration change while the dialog is showing)
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the text; a
							// scrollTo before layout can be limited by a content height that is
							// not yet known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get their stats from StreamInfoTask2, unless this URI is the one
				// that last failed; then the info dialog opens at once with StreamStats.empty().
				// For example, a first request for stream S that fails with ERROR_IO stores S and
				// shows a toast, and the next request for S skips the network.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
							@Override
							public void onStreamStats(StreamStats trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onError(String uri, int code) {
								// Other error codes leave lastBadHtml alone, so the same stream is
								// queried again next time.
								if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
									lastBadHtml = uri;
								}
								trackInfoTask = null;
								pendingTrackItem = null;
								// removeDialog rather than dismissDialog, so a later showDialog
								// builds the progress dialog afresh through onCreateDialog.
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Toast.makeText(Radio252438.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamStats.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};

				// Asset items are read from the app's assets, under the playlist folder when one
				// is set.
				if (item.isAsset()) {
					// We're fetching metadata from a local asset file
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;

					try {
						String filename = item.uri;
						String path = playlist != null ? playlist.folder : null;

						// For example, folder radio and URI clip.mp3 open radio/clip.mp3; a null
						// or empty folder opens the URI as given.
						if (path != null && !("".equals(path))) {
							filename = path + "/" + filename;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and the info
						// dialog is opened with empty stats on a later pass of the message loop.
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamStats.empty());
								}
							});
						}
					}
					return;
				}

				// We're fetching metadata from a URL
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				// Results arrive through the same TrackInfoListener as asset fetches.
				task.execute(new String[]{item.uri});
				return;
			}

			// No item to fetch, for example after a cancel; the progress dialog is removed on a
			// later pass of the message loop rather than from inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Builds a managed dialog when showDialog has none cached for the ID; its content is filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// The content view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Both closing paths clear showingTrackInfo, so the dialog
										// is not treated as open after recreation.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a fetch is running; cancelling clears the fetch state
						// and removes the dialog so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							Radio252438.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * True for any non-null URI other than the last failed stream; a null URI gives false, which
	 * sends a live stream straight to the empty-stats dialog.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Saves the user's preferred mode for the playlist in the app settings.
	 *
	 * @param shuffleMode the new shuffle mode
	 * @param prompt       an optional prompt to the user.  If {@code null} is specified, no text is displayed
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String prompt) {
		// The mode is set on both the activity's list and the service's list, which may be the
		// same object, and stored under PLAYLIST_MODE in the AudioActivity preferences; commit
		// writes synchronously before the toast appears.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist list = audioService != null ? audioService.getPlaylist() : null;

		if (list != null) {
			list.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * Mirrors setPlaylistMode for the repeat mode: the service is told through setRepeatMode, the
	 * activity's list is updated, and the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or a touch outside the dialog reaches only the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(prompt)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Last step before SetRingtoneService: records the request, then asks for storage write access
	 * if needed, either directly or after a rationale dialog; the answer arrives in
	 * onRequestPermissionsResult with the same request code. When access is already granted, the
	 * item is set at once and the pending request is cleared.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionIndex = position;

		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is used, which was set from this
										// call's requestCode.
										ActivityCompat.requestPermissions(Radio252438.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequestCode = -1;
										pendingPermissionIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequestCode = -1;
								pendingPermissionIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Codes 1, 2 and 3 map to ringtone, notification and alarm sounds; any other code does
		// nothing.
		switch (requestCode) {
			case 1:
				setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Explains why system settings access is needed and, on OK, opens the write settings screen
	 * for this package with request code 50; onActivityResult picks the flow up from there with
	 * the pending code and position.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								Radio252438.this.startActivityForResult(intent, 50);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/**
	 * Gets the user's preferred mode for the playlist.
	 *
	 * @return the current shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The order is the activity's list, then the service, then SEQUENTIAL when neither exists.
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Uses the activity's own preferences file from getPreferences(int), which is separate from
	 * the AudioActivity file used by the no-argument getPreferences helper; with nothing saved the
	 * list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null) {
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none (NO_POSITION, for example with
	 * an empty list), together with the playlist's state and current index. onPause and the
	 * refresh option call it so restoreListPosition can return to the same row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", pos);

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
	 * Refreshes the control panel from the service only when the service holds this list; the
	 * title is written only when trackTitleView is null, and a position of -1 means the track is
	 * not loaded yet and shows 0:00.
	 */
	private void updateNowPlaying() {
		if (audioService != null && (isPlayingThisPlaylist())) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int offset = audioService.getPosition();

				if (offset != -1) {
					setTimeText(TimeFormatter.format(offset));
				} else {
					// Track is not yet loaded
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single one-second update chain however often this is
					// called.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// Update the control panel
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Yields radio_event.
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252438_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stops the refresh progress if the menu exists and forgets any deferred start.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh item now if the menu exists; otherwise records the request so
	 * onCreateOptionsMenu does it. With the item present the flag ends up false.
	 */
	private void showRefreshItem() {
		boolean startProgress = (refreshMenuItem == null);

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = startProgress;
	}

	/**
	 * Asks the manager to load the saved JSON list, passing expireMillis as the maximum age; the
	 * outcome arrives through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expireMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.LOAD",
										null,
										this,
										Radio252438_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252438_playlist.json");
		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
		startService(loadIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen: if access is now granted and a request is
		// still pending, the flow continues with the storage permission; otherwise the pending
		// request is dropped. The superclass sees every result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionRequestCode, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 belong to the ringtone flow and act only when the first result is granted; an
	 * empty result array, which the platform delivers when the request is interrupted, counts as
	 * denied. Other codes go to the superclass. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Cancels any running fetch and drops the item and service references. onSaveInstanceState has
	 * already stored the item, so a fetch interrupted by recreation is still recorded in the
	 * bundle.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Loads the content ad again when the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Receives a fetch result: clears the fetch state at once, then on the handler's thread
	 * removes the progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
		// Stream stats are a kind of TrackInfo; for file tags the info is null and only the
		// artist, album and year below come from the result.
		final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcastInfo;

					// StreamStats.empty() is compared by reference, so only that exact object
					// counts as no stats. With real stats the song title follows the item title
					// after a blank line; for example Station and Tune give Station, an empty
					// line, then Tune.
					if (info != null && info != StreamStats.empty()) {
						String nl = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; each further line formats one
						// listener count or the bitrate.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										nl + getString(R.string.metadata_current_listeners, info.currentListeners,
														 info.uniqueListeners) +
										nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
										nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
										nl + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// The title, the stream details, a file's tags and the description are kept.
					// Empty sections are hidden by onPrepareDialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Starts a fresh expansion: a new list built from the current settings is placed in the
	 * manager's static slot, and the EXPAND intent names the resource arrays and the file to save
	 * to afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.EXPAND",
										null,
										getApplicationContext(),
										Radio252438_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252438/radio_playlist_73";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// This provides the current collection to be expanded
		Radio252438_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
										R.array.Radio252438_track_files);

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
										R.array.Radio252438_track_titles);

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio252438_track_descriptions);

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										R.array.Radio252438_track_types);

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252438_playlist.json");

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh progress icon
		showRefreshItem();
	}

	/**
	 * Binds the current list to the RecyclerView, creating the adapter the first time, then
	 * restores the scroll position and, when a service is connected, handles pending autoplay. A
	 * requested track plays only if the service is stopped, or paused on a different list.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252438));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// (Re)set the layout position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrackIndex);
				}

				// The request is consumed even when it does not play, so a later reload of the
				// list does not start playback.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the index on the activity's list, looks the item up through the adapter, hands the list
	 * to the service with autoplay off and sends a PLAY intent with the index. Without a connected
	 * service nothing is started, though the list's index has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the view reference makes the next updateNowPlaying write the new track
			// title.
			trackTitleView = null;

			// If the connection has dropped, binding again lets onServiceConnected refresh the
			// panel; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// -1 means no swatch color, leaving the control panel background as it is.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);

			if (controlPanel != null) {
				controlPanel.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(titleTextColor);
	}

	/**
	 * -1 asks for the text color of the toolbar theme; if no theme is found, the previous
	 * toolbarThemeColor is kept. That color tints the play, pause and stop icons and colors the
	 * title and time texts.
	 */
	private void applyToolbarColor(int titleTextColor) {
		if (titleTextColor == -1) {
			// Get the toolbar text color from the toolbar theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarThemeColor = titleTextColor;
			}
		} else {
			toolbarThemeColor = titleTextColor;
		}

		toolbarTextColor = toolbarThemeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// toolbarTextColor is derived from the theme's accent, with toolbarThemeColor passed
			// to getAccentColor as the fallback.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}

		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarThemeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarThemeColor);
		}

		control = (ImageView) findViewById(R.id.stop);
		if (control != null) {
			control.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status starts a new expansion
		// and SAVED reloads the file with a maximum age of 1000*60*60*24 = 86400000 ms; other
		// statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio252438_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	private void setTrackTitle(String title) {
		// Kept even when no title view exists, so the text is still saved with the instance state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Toggles the time text on each tick while paused: with timeVisible false the first tick hides
	 * it and the next shows it. The Preparing, Playing and Stopped paths stop the timer and make
	 * the text visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private boolean timeVisible = false;
	/**
	 * Created on the thread that builds the activity, so its posts run on the UI thread; used for
	 * dialog changes after fetch results.
	 */
	private final Handler handler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Updates position and time once, then reschedules itself one second later while the service
	 * is playing, so the chain ends when playback stops. The seek bar is updated when it has been
	 * found, otherwise only the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int offset = audioService.getPosition();

					if (offset != -1) {
						seekBar.setProgress(offset);
						setTimeText(TimeFormatter.format(offset));
					} else {
						seekBar.setProgress(offset);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int offset = audioService.getPosition();

					if (offset != -1) {
						setTimeText(TimeFormatter.format(offset));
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
	 * The pause button replaces the play button only while the service plays this list; in every
	 * other case play is shown. The stop button is not changed here.
	 */
	private void updateControls(boolean isPlaying) {
		boolean showPause = isPlaying;

		if (isPlaying) {
			showPause = (isPlayingThisPlaylist());
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Determines whether the audio service is playing this playlist.
	 *
	 * @return {@code true} if the audio service is playing this {@link #playlist}
	 */
	private boolean isPlayingThisPlaylist() {
		// Despite the name, the result depends only on whether the service's list matches this one
		// through isSamePlaylist, whatever the playback state.
		boolean result = false;
		if (audioService != null && playlist != null) {
				return (playlist.isSamePlaylist(audioService.getPlaylist()));
		}
		return result;
	}

	/**
	 * On connect: stores the service, refreshes the panel, blinks the time if paused on this list,
	 * then aligns lists: a service with no or an empty list gets this list, and a matching service
	 * list replaces this one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			Radio252438.this.serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Use the service's playlist so the playing track index is kept
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Unlike setupList, a pending autoplay here plays without checking whether the
				// service is already playing.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio252438.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Calls preload with the shared cache file name and then switchTo with this activity's
			// cache file, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio252438.this.cacheServiceBound = true;

			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252438_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio252438.this.cacheServiceBound = false;

			cacheLoader = null;
		}
	};

	/**
	 * Writing system settings needs the user's grant from API 23 on; earlier versions allow it
	 * without one.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;  // No run-time permission check in API versions prior to 23
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// No telephony - can't set ringtone
			result = false;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, telephony, then asks SetRingtoneService to apply the item; each failed
	 * check shows its own toast. For example, on a device without telephony a notification sound
	 * is still set, while a ringtone shows unable_to_set_ringtone_on_wifi.
	 */
	private void setItemAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String header = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, header, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String header = getRingtoneTypeName(ringtoneType);
			header = getString(R.string.unable_to_set_no_external_storage, header);
			Toast.makeText(this, header, Toast.LENGTH_LONG).show();
		}
	}

	// Get the display name for the ringtone type
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		// Any type besides the three RingtoneManager constants throws IllegalArgumentException;
		// the callers here pass only those three.
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(resId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Routes control panel clicks. Transport actions go to the service as intents; prev and next
	 * change the local list instead when the service holds another list, and the shuffle and
	 * repeat indicators toggle modes with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The play button first hands this list to the service so the index sent with
					// the intent refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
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
				// When the service is not on this list, moving the local index and redrawing the
				// rows changes only the selection shown.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list
				// starts from OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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

	/**
	 * The item ID carries the playlist position and the group ID the action; an ID of -1 goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_RINGTONE:
					// Ringtone-type actions go through write settings access first when it is
					// missing, then the storage permission; request codes 1, 2 and 3 tell the
					// later callbacks which sound to set.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					// Set notification sound
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					// Set alarm sound
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Per-item sharing uses getNowPlayingText for the chosen row
								// rather than the current track.
								String shareText = getNowPlayingText(audioItem);

								if (shareText.length() == 0) {
									// No title available, so use the application name
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_SHOW_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							// Showing the progress dialog makes onPrepareDialog start the fetch
							// for this item.
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				case GROUP_CACHE_OFF_ACTION:
					// Download the track and play it when done
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps each PendingIntent separate, since
							// PendingIntents whose intents differ only in extras would otherwise
							// resolve to one entry.
							int requestCode = RequestCodes.next();
							String trackTitle = audioItem.title;

							// Download-then-play: the PLAY intent carries the index, player type,
							// playlist ID, manager prefix, title and a PendingIntent that reloads
							// the saved playlist file, and it is handed to the cache service for
							// autoplay.
							Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
									Radio252438_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Radio252438_PlaylistManager.createLoadIntent(this, "Radio252438_playlist.json");
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingPlay != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay on.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUP_CACHE_ON_1_ACTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							String uri = audioItem.uri;

							// Plain download without autoplay, through the bound cache service
							// when available or a DOWNLOAD intent otherwise.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(uri);
							}
						}
					}
					break;
				case GROUP_CACHE_CANCEL_ACTION:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case GROUP_REMOVE_FROM_CACHE_ACTION:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Removal goes through the bound cache service, or a DELETE intent
							// when none is bound.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.delete(audioItem.uri);
							}
						}
					}
					break;
				case GROUP_PLAY_OFF_ACTION:
				case GROUP_CACHED_PLAY_1_ACTION:
					// Both play groups take the same path as tapping a row.
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_CACHED_PAUSE_ACTION:
					// Pause and stop apply only to the row that is the current track of the list
					// the service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_CACHED_STOP_ACTION:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_CACHED_PLAY_OFF_ACTION:
					// For the current track, playback stops and the cache size is set to 0; for
					// other rows only the size is reset, which needs a bound cache service. Rows
					// are redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean updated = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(position), 0);
							}

							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the long-press menu for a row: the group ID names the action and the item ID is the
	 * row position, which onContextItemSelected reads back. Invalid positions get no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setItemAsRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so restoreListPosition returns to this row.
		saveListPosition();

		retainingInstance = false;
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service unless bound or already binding, and registers each of the three
	 * receivers only if it is not registered yet, so repeated starts add no duplicates; onStop
	 * undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type preference again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the START intent with
			// player type 3 is what the service receives on binding.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register to receive messages
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Has no effect until the service is connected; onServiceConnected calls it again.
		updateNowPlaying();
	}

	/**
	 * Reverses onStart: saves an expandable list unless the manager is already saving or
	 * expanding, stops background work and blinking, unbinds, unregisters the receivers and stops
	 * position updates.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio252438_PlaylistManager.isSavingOrExpanding(Radio252438.this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinkHelper != null) {
			blinkHelper.stop();
		}

		// Disconnect from the audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			// Stops the position update chain posted on the time view.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Control layout
		trackTitleView = null;
		// The control views are looked up again on next use.
		seekBar = null;

		// Collapses the refresh progress; a later expansion shows it again.
		hideRefreshItem();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The object registered to receive broadcasts when play state changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service's list matches this one.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore all broadcasts when the audio service is not playing this playlist
				return;
			}

			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the new title and the pause button and resets time and seek
					// bar to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Playing:
						// updateNowPlaying also restarts the one-second position updates.
						updateNowPlaying();

						updateControls(true);

						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);

						if (blinkHelper != null) {
							// While paused the time text blinks.
							blinkHelper.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControls(false);

						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared after a stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, any new text clears a title that is
				// not no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				// The TRACK_CHANGED test before this branch is implied by the ERROR test, so only
				// ERROR broadcasts reach here; a missing message leaves the title as it was.
				String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Plays the item selected in the list
	 *
	 * @param index position of the item selected
	 */
	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback for each item of the
	 * activity's list, and reports whether anything changed so onPostExecute redraws the rows. It
	 * reads everything through the activity field, which must be set before execute. The loops
	 * stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio252438 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean update = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				String uri;
				AudioItem item;
				// wifi holds CacheSettings.isCacheEnabled() and connectionAvailable holds
				// isAutoDownloadEnabled(); with wifi false every cached file counts as missing.
				boolean wifi = CacheSettings.isCacheEnabled();
				boolean connectionAvailable = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Playback state is compared only when the service holds this list; otherwise
					// AudioItem.empty() is used as the current item.
					boolean isLastPlaylist =
									activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
									isLastPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					for (int j = 0; j < n && !isCancelled(); j++) {
						item = activity.playlist.getItem(j);
						if (item != null) {
							uri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem itemInfo = activity.audioCacheService.getItem(uri);
								boolean exists;

								// A cached entry whose file is gone loses its flag; a DOWNLOADED
								// entry becomes cached if its file exists and falls back to NONE
								// if not.
								if (itemInfo.cached) {
									// Make sure that the cached file still exists
									exists = wifi &&
													activity.audioCacheService != null &&
													itemInfo.fileName != null &&
													itemInfo.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachePath(itemInfo.fileName)).exists();

									if (!exists) {
										activity.audioCacheService.setFlag(uri, false);
										update = true;
									}
								} else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
									exists = wifi &&
													activity.audioCacheService != null &&
													itemInfo.fileName != null &&
													itemInfo.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachePath(itemInfo.fileName)).exists();

									if (exists) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									update = true;
								}

								CacheItem.CacheState cacheState = itemInfo.state;
								// Queued downloads restart when auto-download is enabled; a
								// PLAYING or STREAMING entry that is not the service's current
								// item is set to STOPPED.
								if (connectionAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
												cacheState == CacheItem.CacheState.STREAMING) && (!isLastPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left
							// unchanged.
							if (isLastPlaylist && isCurrentItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState cacheState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									cacheService = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setState(uri, cacheState);
								update = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run and playback states are
					// untouched.
					int n = activity.playlist.size();

					for (int j = 0; j < n && !isCancelled(); j++) {
						item = activity.playlist.getItem(j);

						if (item != null) {
							uri = item.uri;

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem itemInfo = activity.audioCacheService.getItem(uri);
								boolean exists;

								if (itemInfo.cached) {
									exists = wifi && activity.audioCacheService != null &&
													itemInfo.fileName != null && itemInfo.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachePath(itemInfo.fileName)).exists();

									if (exists) {
										continue;
									}

									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									exists = wifi &&
													activity.audioCacheService != null &&
													itemInfo.fileName != null &&
													itemInfo.fileName.length() > 0 &&
													new File(activity.audioCacheService.getCachePath(itemInfo.fileName)).exists();

									if (exists) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								update = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return update;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean, so the cast holds; rows are redrawn only if the
			// task was not cancelled and something changed.
			Boolean needRefresh = (Boolean) result;
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The SAVE intent carries only the file name; the list itself is passed through
     * setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252438.PlaylistManager.action.SAVE",
                null,
                this,
                Radio252438_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252438_playlist.json");
        Radio252438_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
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
}
