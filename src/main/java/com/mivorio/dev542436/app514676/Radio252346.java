/*
 * Runs a radio-style playlist screen. It builds the station list or loads it, shows it in a
 * RecyclerView, and passes play, pause, stop, skip, download and set-as-sound requests to a bound
 * AudioService, to AudioCacheService and to SetRingtoneService, mostly as action Intents sent
 * through startService. Loading, expanding and saving the list run in Radio252346_PlaylistManager,
 * which answers with local broadcasts; PlaylistManagerReceiver turns each answer into a new
 * playlist field, an adapter refresh and a hand-off to the audio service. AudioServiceReceiver
 * copies playback state into the title, time label, seek bar and play/pause buttons, but only
 * while isPlaylistActive() reports that the service holds this screen's list. Service binding and
 * receiver registration start in onStart and are undone in onStop. The track-info lookup and the
 * ringtone/notification/alarm requests keep their pending item or index in fields, so they survive
 * dialogs, permission prompts and recreation.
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

public class Radio252346 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * -1 marks the colour as not yet known. onCreate asks AppInfo for the accent only while the
     * field still holds -1. The share fallback also passes this value to AppInfo.getAppName.
     */
    int accentColor = -1;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    
	private Toast toast = null;
	
	/**
	 * The starting value of the colour pair is only a default. applyToolbarColor replaces both
	 * fields, and onCreate calls it with -1, which makes it derive the colours from the toolbar
	 * theme.
	 */
	private int baseColor = -536870913;
	private int themeColor = -536870913;
	private int toolbarColor;
	
    /**
     * serviceBound and serviceBinding work as a pair. onStart binds only when both are false, so a
     * bind that is still pending is not issued a second time. onStop clears both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    
    /**
     * permissionRequestCode and pendingTrackIndex hold one set-as-sound request while the system
     * write-settings screen or a permission prompt is open. -1 in either field means no request is
     * pending. Every way out of the flow (grant, denial, cancel, completion) resets both fields to
     * -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Each of these codes serves two purposes. It is passed to requestPermissions as the request
     * code, and requestSetSound and onRequestPermissionsResult use it to pick the RingtoneManager
     * type. For example, 3 maps to TYPE_ALARM.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    
    /**
     * autoPlayTrack comes from the launching intent, and -1 means none. Both updateAdapter and
     * onServiceConnected can consume it, whichever first runs with a playlist and a bound service.
     * pendingAutoPlay instead asks for track 0. onCreate clears it.
     */
    private int pendingTrackIndex = -1;
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    
    private boolean retainingInstance;
    
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver 	audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * startProgressWhenReady records a request to show refresh progress that arrived before the
     * options menu existed; onCreateOptionsMenu replays it. needRefreshAction decides whether the
     * refresh item stays in the menu. Both flags are saved in onSaveInstanceState.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * These flags gate two things: whether onCreateItemContextMenu adds an entry, and whether
     * onContextItemSelected acts on that entry's group.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    
    private TextView trackTitleView;
    private View trackInfoView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
	private static boolean enabled = true;
	
	/**
	 * true means the list comes from Radio252346_PlaylistManager (load, expand and save through
	 * the service). false means onCreate builds the list in place from resource arrays. The value
	 * is kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	
	/**
	 * Display rotation read once in onCreate; -1 until then or when there is no default display.
	 */
	private int rotation = -1;
	
    private ImageButton	playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the event key from the activity type. For example, "Radio" lower-cased plus "_event"
     * gives "radio_event".
     */
    private static String	getAnalyticsEvent() {
    	return "Radio".toLowerCase() + "_event";
    }
	
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
	protected String	getActivityTypeForAnalytics() {
    	return "Radio";
    }
	
    @Override
	protected String	getActivityTitleForAnalytics() {
    	return getString(R.string.Radio252346_activity_title);
    }
    
    @Override
	protected boolean	isParentReachable() {
		// Defers to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettings passes with the system write-settings
		// screen. On return, the pending set-as-sound request is resumed if the permission is now
		// granted, and dropped otherwise. Other request codes fall straight through to super.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestSetSound(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public boolean	onContextItemSelected(MenuItem item) {
		Intent				intent;
		boolean				result = true;
		int					pos = item.getItemId();
		
		if (pos != -1) {
			switch(item.getGroupId()) {
				case 1:		// Set as ringtone
					if (ringtoneAllowed) {
						// When write-settings is not yet granted, requestWriteSettings stores the
						// request and opens the system page; onActivityResult then resumes it with
						// requestSetSound.
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_SET_RINGTONE, pos);
						}
						else {
							requestWriteSettings(PERMISSION_SET_RINGTONE, pos);
						}
					}
					break;
					
				case 2:		// Set as notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_SET_NOTIFICATION, pos);
						}
						else {
							requestWriteSettings(PERMISSION_SET_NOTIFICATION, pos);
						}
					}
					break;
					
				case 3:		// Set as alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetSound(PERMISSION_SET_ALARM, pos);
						}
						else {
							requestWriteSettings(PERMISSION_SET_ALARM, pos);
						}
					}
					break;
					
				case 4:		// Share
					if (shareAllowed) {
						// The text falls back to the app-name message only when
						// buildNowPlayingText returns an empty string. A missing item or a missing
						// playlist shows an error toast instead, and no share intent is started.
						String			shareText = "";
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
					
				case 6:		// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							pendingInfoItem = audioItem;
							// showDialog(3) opens the progress dialog. onPrepareDialog(3) then
							// starts the lookup for pendingInfoItem and replaces the dialog with
							// dialog 2 once data arrives.
							showDialog(3);
						}
					}
					break;

				//--- Cache-related menu items
				case 11:	// Download to play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							// Live streams and items that cannot be downloaded are ignored. The
							// play intent built below is wrapped in a PendingIntent and handed to
							// the cache service as the autoplay action. It carries the track
							// index, player type, playlist id, manager prefix, title and a
							// PendingIntent that reloads the saved playlist file.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// PendingIntents whose intents differ only in extras match each
								// other. Drawing a fresh request code from RequestCodes.next() for
								// each one keeps the play intent for this track separate from one
								// made earlier for another track.
								int autoplayRequestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252346_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
								}
								Intent loadIntent = Radio252346_PlaylistManager.createLoadIntent(this, "Radio252346_playlist.json");
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
								if (autoplayIntent != null) {
									// With a bound cache service the download is requested
									// directly. Otherwise the same URI and autoplay intent travel
									// in a DOWNLOAD intent to AudioCacheService.
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
									}
									else {
	    								Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
	    								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
	    								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
	    								startService(downloadIntent);
									}
									getAnalyticsEvent();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				case 12:	// Download for later
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Same path as case 11 but with AUTOPLAY false and no play intent,
								// so the file is only stored for later.
								if (cacheService == null) {
		    						Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    						downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
		    						downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
		    						startService(downloadIntent);
								}
								else {
									cacheService.download(audioItem.uri);
								}
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without one the entry does
					// nothing.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Both groups simply start the row through playTrack.
				case 14:
				case 15:
					playTrack(pos);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
					
				case 16:	// Pause
					// Acts only when the service holds this list and the row is its current track.
					// Auto-play is switched off before the pause intent goes out.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
    					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    					startService(intent);
					}
					break;

				case 17:	// Stop
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
    					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    					startService(intent);
					}
					break;

				case 18:	// Cancel and pause
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// If the row is the service's current track, playback stops first. In both
						// branches the cached size is reset to 0, and the adapter is redrawn so
						// the row shows its new state. With no cache service and a row that is not
						// current, nothing changes.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(pos), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(pos), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
						}
					}
					break;

				case 19:	// Delete from device
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							// Deletes directly through a bound cache service, or else sends a
							// DELETE intent with the item's URI.
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.delete(audioItem.uri);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The controls stub is inflated before the buttons are looked up, the
		// RecyclerView is set up before any updateAdapter call, and saved state is restored before
		// the playlist is loaded.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

       	setToolbarTitle(R.string.Radio252346_activity_title);

		// Inflate the appropriate music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With an inflated id of View.NO_ID, the inflated root keeps the id from the
			// radio_controls layout rather than taking one from the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The lookups follow the inflate so that buttons inside the inflated controls can be
		// found. This activity handles each button's clicks in onClick.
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
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
              
        if (accentColor == -1) {
        	accentColor = AppInfo.getAccentColor(this);
        }
        
        // A restored pendingInfoItem means a lookup was in progress when the activity was torn
        // down. The keys read below match the ones written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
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
				// Puts the last status line back on the title view right away, before the service
				// reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
        	// Read on the first creation only, not on a recreation, and cleared after use.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // With the manager idle, an expandable list is loaded from the saved file. The maximum age
        // is one day (1 × 24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 when the track-info dialog or
        // its lookup is being restored. A list that is not expandable is built here from the four
        // resource arrays and shown at once.
        if (!Radio252346_PlaylistManager.isBusyLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio252346_track_types, R.array.Radio252346_track_files);
            if (playlistExpandable) {
    			needRefreshAction = true;
            	loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? (1L * 24 * 60 * 60 * 1000) : 0);		// 1 day
            }
            else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.name = "Radio252346/radio_playlist_7";
	    		expander = expander.fromResources(this, R.array.Radio252346_track_files, R.array.Radio252346_track_titles, R.array.Radio252346_track_descriptions, R.array.Radio252346_track_types);
	    		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	    		expander.shuffleMode = getShuffleMode();
	    		expander.repeatMode = Playlist.RepeatMode.OFF;
	    		expander.ownerClassName = this.getClass().getName();
            	playlist = expander.build();

	    		updateAdapter();
            }
        }
        else {
        	// With the manager busy, only a first creation recomputes whether the list is
        	// expandable; on recreation the restored flags stand. The refresh spinner is started
        	// if an expansion is already under way.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio252346_track_types, R.array.Radio252346_track_files);
    			needRefreshAction = playlistExpandable;
        	}
    		if (Radio252346_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
        }
        
        // The hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Track rotation state
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

	@Override
	protected Dialog	onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track details. Its view is kept in trackInfoView so that onPrepareDialog
		// and onSaveInstanceState can reach its fields. Clearing showingTrackInfo on OK or cancel
		// stops a later save from reopening it.
		switch(id) {
			case 2:		// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = dialogView;
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(dialogView)
			   		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
				
			case 3:		// Getting track info
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            
				// Cancelling the spinner stops the running lookup and calls removeDialog, so the
				// next showDialog(3) creates a fresh dialog. This happens only if a task is still
				// recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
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
	
	@Override
	public boolean	onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When sharing is turned off the item is removed from the menu; otherwise it is pinned to
		// the action bar with a share icon.
		if (shareMenuVisible) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
		}
		else {
			menu.removeItem(R.id.share);
		}
        
		// Remember the refresh item so its progress can be shown once it exists
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			// Without a refresh action the item is removed and the stored reference is dropped, so
			// show/hideRefreshProgress only toggle the pending flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// The running lookup is cancelled so its listener does not post dialogs for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public final void	onItemClick(int pos) {
		// Negative positions are ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void	onCreateItemContextMenu(ContextMenu menu, int pos) {
    	// Each entry's item id is the row position and its group id is the action code that
    	// onContextItemSelected switches on. The ringtone entry also requires telephony. An item
    	// that cannot be read gets a generic header and no track-info entry.
    	if (playlist != null && playlist.isValidIndex(pos)) {
    		AudioItem	item = playlist.getItem(pos);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
           		menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
    	}
	}
	
	@Override
	public boolean	onOptionsItemSelected(MenuItem item) {
    	boolean				done = false;
		// The shuffle cases leave done false, so super also receives those items. Every other case
		// listed marks the item handled, except the repeat cases when there is no playlist.
		switch (item.getItemId()) {
	        case R.id.stop:
	        	if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	        	}
        		done = true;
        		break;
        		
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		done = true;
	        	break;
	        	
	        case R.id.refresh:
	        {
        		// The scroll position is saved before the list is rebuilt, so updateAdapter can
        		// restore it once PLAYLIST_EXPANDED arrives.
        		saveListState();
	           	expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
	    		done = true;
	        	break;
	        }
	
	        case R.id.shuffle_mode_off:
       			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		done = false;
	        	break;
	        	
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		done = false;
	        	break;
	        	
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		done = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		done = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		done = true;
	        	}
	        	break;
	        	
			case R.id.share:
			{
				String shareText = "";
				
			    // The service's now-playing text is preferred, unless it is empty or the no-track
			    // string. A remote current item adds its URI after a space. Without an active
			    // service track, the playlist's current item is used; if that text is also empty,
			    // the app-name message is used.
			    if ((audioService != null) && audioService.hasCurrentTrack()) {
               		String nowPlaying = audioService.getNowPlayingText();
               		if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                   		shareText = getString(R.string.listening_to, nowPlaying);
               		}
               		AudioItem currentItem = audioService.getCurrentItem();
               		if ((currentItem != null) && currentItem.isRemote()) {
                   		if (shareText.length() > 0) {
                   			shareText += " ";
                   		}
                   		shareText += currentItem.uri;
               		}
			    }
			    else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
	    			shareText = buildNowPlayingText(playlist.getCurrentItem());
	        	}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
        		done = true;
				break;
			}
		}
		return done || super.onOptionsItemSelected(item);
	}
    
	@Override
    public void onPause() {
    	super.onPause();
    	
		// Saves the list scroll, player state and current track each time the screen leaves the
		// foreground.
		saveListState();
    	
    	retainingInstance = false;
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
         	case 2:		// Track info
         		// Each block for artist, album, year, shoutcast and description shows its heading,
         		// divider and text only when the value is non-empty, and hides all three
         		// otherwise. An empty title shows the track_has_no_title text instead of being
         		// hidden.
         		if (showingTrackInfo && (trackInfoView != null)) {
					TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (t != null) {
						t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View vh = trackInfoView.findViewById(R.id.artist_heading);
					View vl = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (vh != null) vh.setVisibility(View.VISIBLE);
						if (vl != null) vl.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vh != null) vh.setVisibility(View.GONE);
						if (vl != null) vl.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					
					vh = trackInfoView.findViewById(R.id.album_heading);
					vl = trackInfoView.findViewById(R.id.album_line);
					t = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (vh != null) vh.setVisibility(View.VISIBLE);
						if (vl != null) vl.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vh != null) vh.setVisibility(View.GONE);
						if (vl != null) vl.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					
					vh = trackInfoView.findViewById(R.id.year_heading);
					vl = trackInfoView.findViewById(R.id.year_line);
					t = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (vh != null) vh.setVisibility(View.VISIBLE);
						if (vl != null) vl.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vh != null) vh.setVisibility(View.GONE);
						if (vl != null) vl.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					
					vh = trackInfoView.findViewById(R.id.shoutcast_heading);
					vl = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (vh != null) vh.setVisibility(View.VISIBLE);
						if (vl != null) vl.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vh != null) vh.setVisibility(View.GONE);
						if (vl != null) vl.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					
					vh = trackInfoView.findViewById(R.id.description_heading);
					vl = trackInfoView.findViewById(R.id.description_line);
					t = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (vh != null) vh.setVisibility(View.VISIBLE);
						if (vl != null) vl.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        				if (scrollView != null) {
	        				    // The scroll is posted to the ScrollView, so it runs after the
	        				    // dialog's pending layout instead of against an unmeasured view.
	        				    scrollView.post(new Runnable() { 
	        				        @Override
	        				        public void run() { 
	        				            scrollView.scrollTo(0, trackInfoScrollY);
	        				        } 
	        				    });
	        				}
						}
					}
					else {
						if (vh != null) vh.setVisibility(View.GONE);
						if (vl != null) vl.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
         		}
         		break;
         		
         	case 3:		// Getting track info
         		if (pendingInfoItem != null) {
	             	final AudioItem item = pendingInfoItem;
					final String itemUrl = item.uri;
	         		// Three kinds of lookup. A live stream fetches stream stats, unless its URL is
	         		// the last one that failed to parse or load, in which case empty stats are
	         		// shown at once. An asset is read from the APK. Any other item is read through
	         		// StreamInfoTask.
	         		if (item.type.isLiveStream()) {
	         			if (isNewBadHtml(itemUrl)) {
         					pendingInfoItem = item;
							StreamInfoTask2	task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
								@Override
								public void onStreamStats(StreamStats info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String uri, int code) {
									// Only IO and parse failures mark the URL as bad. Other error
									// codes leave lastBadHtml alone, so the next request retries
									// the network.
									if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
										lastBadHtml = uri;
									}
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio252346.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
							infoTask = task;
        	           		task.execute(new String[] { itemUrl });
	         			}
	         			else {
	         				showTrackInfo(item, StreamStats.empty());
	         			}
	         		}
	         		else {
         				pendingInfoItem = item;
    	           		TrackInfoListener listener = new TrackInfoListener() {
    						@Override
    						public void onTrackInfo(TrackInfo tags) {
    							showTrackInfo(item, tags);
    						}
    	           		};
         				if (item.isAsset()) {
         					AssetInfoTask task = new AssetInfoTask(listener);
		        			infoTask = task;
         					try {
         						String folder = (playlist != null) ? playlist.folder : null;
         						// The asset path is prefixed with the playlist folder when there
         						// is one. For example, folder "radio" and item "a.mp3" open
         						// "radio/a.mp3"; a null or empty folder opens "a.mp3".
         						String uri = ((folder != null) && !"".equals(folder)) ? folder + "/" + itemUrl : itemUrl;
		    					task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
         					}
         					catch (IOException e) {
         						e.printStackTrace();
		    					infoTask = null;
		    					pendingInfoItem = null;
         			    		final Handler handler = Radio252346.this.handler;
         			    		if (handler != null) {
         			    			handler.post(new Runnable() {
         			    				@Override
         			    				public void run() {
         			    					// Fall back to the basic item details
         			    					showTrackInfo(item, StreamStats.empty());
         			    				}
         			    			});
         			    		}
         					}
         				}
         				else {
         					StreamInfoTask task = new StreamInfoTask(listener);
		        			infoTask = task;
         					task.execute(new String[] { itemUrl });
         				}
	         		}
         		}
         		else {
		    		// No pending item, for example after the lookup finished before a restore. The
		    		// progress dialog is removed in a posted runnable so that onPrepareDialog can
		    		// first return.
		    		final Handler handler = Radio252346.this.handler;
		    		if (handler != null) {
		    			handler.post(new Runnable() {
		    				@Override
		    				public void run() {
   	         					removeDialog(3);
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
	public boolean	onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case PERMISSION_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are refreshed here. The manager's stored status decides the step:
		// EXPANDED starts a new expansion, and SAVED reloads the file if it is at most one day
		// old.
		if (playlistExpandable) {
			
			AdManager.refresh();
			
			PlaylistStatus status = Radio252346_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1L * 24 * 60 * 60 * 1000);		// 1 day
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
		// Marks that a configuration-change recreation is under way; onPause clears the flag
		// again.
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	public void	onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only while a lookup is running. Its presence on restore is
		// what makes onCreate treat the lookup as in progress.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is written, and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
    	
    	// Binds with the START action and player type 3. The flag set first keeps a second onStart
    	// from binding again before onServiceConnected runs.
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Create broadcast listeners
    	if (audioReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			broadcastManager.registerReceiver(audioReceiver, intentFilter);
    		}
    	}
    	if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    		}
    	}
    	if (playlistReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    		}
    	}
    	
   		// Refreshes the title, time and buttons from a service that is already bound; the first
   		// bind does the same in onServiceConnected.
   		updateNowPlaying();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio252346_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		
    	// Unbinding clears both bind flags so the next onStart binds again.
    	if (serviceBound) {
    		unbindService(playbackConnection);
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
    	if (currentTimeView != null) {
    		// The pending progress tick posted on the time label is removed. Nulling the title and
    		// seek-bar references makes the next updates look them up again.
    		currentTimeView.removeCallbacks(progressUpdater);
    	}
    	trackTitleView = null;
    	seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void	onToolbarSwatchReady(int primary, int accent) {
		// -1 means no primary swatch, so the controls background is left alone. The accent is
		// passed on, where -1 again means take it from the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accent);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void	onClick(View view) {
		if (view == null) return;
		
		switch(view.getId()) {
		case R.id.play:
			// Play hands this list to the service and starts its current index, or 0 without a
			// playlist. Pause and stop act only on a bound service.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
        	// When the service holds this list, previous/next go through the service. Otherwise
        	// only the local cursor moves and the rows are redrawn; nothing starts playing.
        	if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (playlist != null) {
        		playlist.previous();
        		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
			break;
		case R.id.next:
        	if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (playlist != null) {
        		playlist.next(Playlist.AdvanceMode.MANUAL);
        		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
			break;

		case R.id.indicator_shuffle:
        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	}
        	else {
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
			break;
			
		case R.id.indicator_repeat:
        	Playlist.RepeatMode e = getRepeatMode();
        	// Each tap moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and
        	// shows a toast naming the new mode.
        	switch(e) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				default:
					break;
        	}
			break;
		}
	}
    
    /**
     * Known artist, album and year are appended to the title in brackets. For example, title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item adds " " and
     * its URI. With no title only the URI is used, and a null item gives an empty string. The
     * result is always passed through the listening_to format.
     */
    private String	buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
        
        if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && (itemTitle.length() > 0)) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean artistIsKnown = (itemArtist != null) && (itemArtist.length() > 0);
				boolean albumIsKnown = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean yearIsKnown = (itemYear != null) && (itemYear.length() > 0);
				if (artistIsKnown || albumIsKnown || yearIsKnown) {
					String details = itemTitle;
					details += " (";
					if (artistIsKnown) {
						details += itemArtist;
						if (albumIsKnown) {
							details += ", " + itemAlbum;
						}
						if (yearIsKnown) {
							details += ", " + itemYear;
						}
					}
					else if (albumIsKnown) {
						details += itemAlbum;
						if (yearIsKnown) {
							details += ", " + itemYear;
						}
					}
					else if (yearIsKnown) {
						details += itemYear;
					}
					details += ")";
					itemTitle = details;
				}
				nowPlaying = itemTitle;
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
        
        return getString(R.string.listening_to, nowPlaying);
    }
    
    //---- Listeners
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results are accepted without feedback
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
			// sameList must be computed before the playlist field is replaced, so it compares the
			// service's list with the old one. A service holding no list also counts as the same.
			// The repeat and shuffle modes are read from the old list for the same reason.
			if ("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Radio252346_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncWithService(playlist);
		       		updateAdapter();
		       		// A freshly loaded list is written back to the file. The spinner is not
		       		// touched here because loading does not show one.
		       		savePlaylist();
		       		
					if (sameList) {		// audio service is playing the previous version of this list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
			        updateNowPlaying();
					
			        // A paused service on this list restarts the time-label blink, because the new
			        // list reset nothing on screen.
			        if ((audioService != null) && isPlaylistActive()) {
			        	if (audioService.getState() == AudioService.PlaybackState.Paused) {
			        		startBlinking();
			        	}
			        }
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        	// The manager could not supply a list from the file, so it is rebuilt from
		        	// resources.
		        	expandPlaylist();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Radio252346_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncWithService(playlist);
		       		// Unlike LOADED, no save is issued here, because expandPlaylist sends
		       		// SAVE_AFTER_EXPANDING with its request. The spinner is hidden whether or not
		       		// a list arrived.
		       		updateAdapter();
		       		
					if (sameList) {		// audio service is playing the previous version of this list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The extra must hold a PlaylistStatus name; valueOf throws
					// IllegalArgumentException for any other text. Only ERROR_EXPANDING has a
					// visible effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
							
						default:
							break;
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
	
	// Hands the new playlist to the audio service, keeping the current track selected
	private void syncWithService(Playlist newPlaylist) {
		// The receivers set the playlist field to newPlaylist before calling this, so the equals
		// test asks whether the service already holds this very list. A service holding another
		// list entirely is left untouched. Otherwise the current index is carried over, and the
		// player state is copied before the hand-off.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's own index no longer points at its current item, the item is
					// searched for in the new list, first by identity and then by URI. An index
					// that is not valid in the new list is not applied.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. An empty or missing service list
            // receives this screen's list. A service list that is the same playlist replaces the
            // local one, so cursor and state come from the service, and the adapter is switched to
            // it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            updateNowPlaying();
            
        	if ((audioService != null) && isPlaylistActive()) {
	        	if (audioService.getState() == AudioService.PlaybackState.Paused) {
	        		startBlinking();
	        	}
        	}
    		
    		if ((playlist != null) && (audioService != null)) {
				Playlist pl = audioService.getPlaylist();
				if ((pl == null) || (pl.size() == 0)) {
					// If there's no playlist, hand one to the audio service directly
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(pl)) {
					// Same list in the audio service, use its copy locally
					playlist = pl;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
	        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.setPlaylist(pl);
	        		}
				}
				// A track from the launching intent wins over pendingAutoPlay. Both are cleared
				// once used, so a later reconnect does not replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
		        	pendingAutoPlay = false;
				}
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Item whose track info is being fetched. Non-null means a lookup is pending, and it is saved
     * as a Parcelable across recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup, kept so the spinner's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Created with the activity on the main thread. Results from lookup tasks are posted here
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * showingTrackInfo and the fields below hold what dialog 2 displays. They are saved and
     * restored so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int				trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * URL of the last live-stream lookup that failed with an IO or parse error. It is volatile
     * because the task's error callback writes it.
     */
    volatile String lastBadHtml;
    
	/**
	 * true for a non-null URL that differs from the last failed one.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}
    
    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
    	// The task fields are cleared at once. The UI work is posted to the main handler, so this
    	// can be called from a task callback. The spinner is removed before dialog 2 opens, and
    	// the scroll is reset to the top.
    	infoTask = null;
     	pendingInfoItem = null;
 		final Handler handler = Radio252346.this.handler;
 		if (handler != null) {
 			handler.post(new Runnable() {
 				@Override
 				public void run() {
 					removeDialog(3);
 					applyTrackInfo(item, tags);
 					trackInfoScrollY = 0;
 		            showingTrackInfo = true;
 		            showDialog(2);
 		            isNewBadHtml(item.uri);
 				}
 			});
 		}
    }
    
    /**
     * Stream stats append the stream's own title after a blank line, for example "T", separator,
     * separator, "Now". They also fill the shoutcast block. Artist, album and year come from a
     * file's tags; a stream has none, so those dialog rows are hidden for it.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo tags) {
    	StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
    	String shoutcastText;
		// The identity check makes the shared empty-stats object count as having no stats. With
		// real stats the shoutcast block is five lines: status, current/unique listeners, peak,
		// max and bitrate.
		if (info != null && info != StreamStats.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					 + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
			         + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
			         + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
					 + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
            shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Null tags leave these rows empty, which onPrepareDialog hides.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
    }
    
	private static boolean isCachedFile(Radio252346 activity, String url) {
		// true only with a bound cache service, a non-empty name, and a file that exists at the
		// path the cache service gives for it.
		return (activity.cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(activity.cacheService.getCachePath(url)).exists();
    }

	/**
	* Reconciles the cache states of the playlist's items in a background thread.
	*/
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); both doInBackground and onPostExecute read it without
		 * a null check.
		 */
		Radio252346 activity;

		@Override
		protected final Object	doInBackground(final Object[] params) {
			boolean			result = false;
			
	    	Playlist pl = activity.playlist;
	    	// Runs only with a playlist and a bound cache service. The two branches differ in
	    	// whether the audio service is bound, because only then can playing states be checked.
	    	// result becomes true whenever an entry changes, which makes onPostExecute redraw the
	    	// rows.
	    	if ((pl != null) && (activity.cacheService != null)) {
	        	boolean enableCacheRead = CacheSettings.isCacheEnabled();
	        	boolean enableCacheWrite = CacheSettings.isAutoDownloadEnabled();
				
	        	if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		        	// Used when the service holds another list. samePlaylist is also tested before
		        	// any state is set from the current item.
		        	AudioItem currentAudioItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	int count = activity.playlist.size();
		        	result = false;
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		        		AudioItem item = activity.playlist.getItem(i);
		        		if (item == null) continue;
		        		String url = item.uri;
		        		boolean isCurrentItem = item.isSameAs(currentAudioItem);
		        		if (activity.cacheService.hasEntry(url)) {
		            		CacheItem cacheItem = activity.cacheService.getItem(url);
		            		if (cacheItem.cached) {
				            	// Entries flagged as cached lose the flag when cache reading is
				            	// off or the file is gone. DOWNLOADED entries without the flag
				            	// gain it if the file exists, and are reset to NONE otherwise.
				            	if (!(enableCacheRead && isCachedFile(activity, cacheItem.fileName))) {
				            		activity.cacheService.setFlag(url, false);
				            		result = true;
				            	}
		            		}
		            		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            			if (enableCacheRead && isCachedFile(activity, cacheItem.fileName)) {
			            			activity.cacheService.setFlag(url, true);
		            			}
		            			else {
			            			activity.cacheService.setState(url, CacheItem.CacheState.NONE);
		            			}
			            		result = true;
		            		}

			            	CacheItem.CacheState state = cacheItem.state;
			            	// QUEUED entries are downloaded only when auto-download is on, and
			            	// only for downloadable non-live items. A PLAYING or STREAMING mark on
			            	// any item other than the service's current track becomes STOPPED.
			            	if (enableCacheWrite && (state == CacheItem.CacheState.QUEUED)) {
			        			if (item.isDownloadable() && !item.type.isLiveStream()) {
			        				activity.cacheService.download(item.uri);
			        			}
			            	}
			            	else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
			            		if (!samePlaylist || !isCurrentItem) {
				            		activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
				            		result = true;
			            		}
			            	}
		        		}
		    			// The current track's entry follows the service: STREAMING or PLAYING
		    			// while playing, PAUSED while paused. Any other state is skipped with
		    			// continue, since the player may be changing state.
		    			if (samePlaylist && isCurrentItem) {
							CacheItem.CacheState nextCacheState;
		    				if (activity.audioService.isPlaying()) {
		    					nextCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
		    				}
		    				else if (activity.audioService.isPaused()) {
		    					nextCacheState = CacheItem.CacheState.PAUSED;
		    				}
		    				else {		// don't change the state, it may be transitioning
		    					continue;
		    				}
							activity.cacheService.setState(url, nextCacheState);
							result = true;
		    			}
		        	}
	        	}
	        	else {
		        	// Without an audio service only the cached flags are reconciled. Playing
		        	// states are left as they are.
		        	int count = activity.playlist.size();
		        	result = false;
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		        		AudioItem item = activity.playlist.getItem(i);
		        		if (item == null) continue;
		        		String url = item.uri;
		        		if (activity.cacheService.hasEntry(url)) {
		            		CacheItem cacheItem = activity.cacheService.getItem(url);
		            		if (cacheItem.cached) {
		            			if (enableCacheRead && isCachedFile(activity, cacheItem.fileName)) {
		            				continue;
		            			}
		            			activity.cacheService.setFlag(url, false);
		            		}
		            		else {
		            			if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		            				continue;
		            			}
		            			if (enableCacheRead && isCachedFile(activity, cacheItem.fileName)) {
			            			activity.cacheService.setFlag(url, true);
		            			}
		            			else {
			            			activity.cacheService.setState(url, CacheItem.CacheState.NONE);
		            			}
		            		}
		            		result = true;
		        		}
		        	}
	        	}
	    	}
			
	    	return result;
		}
		
	    @Override
	    protected final void	onCancelled() {
	    }
	    
		@Override
		protected final void	onPostExecute(final Object result) {
			// The background result is a Boolean; rows are redrawn only if something changed and
			// the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.action.SAVE", null, 
				this, Radio252346_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252346_playlist.json");
		// The list is published through the manager's static setter first; the SAVE intent carries
		// only the file name.
		Radio252346_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected boolean	isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean	isToolbarEnabled() {
		return true;
	}

	//--- Playlist (shuffle/repeat) functions ------------------------
	
	private SharedPreferences getAudioPrefs() {
		// Private preferences shared by the setters below, which write PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// The order of sources is the local list, then the service, then SEQUENTIAL.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * The current list's mode, or OFF when there is no list or mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if ((playlist != null) && (playlist.repeatMode != null)) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	private void restoreListScroll() {
    	// Reads the row saved by saveListState from this activity's own preferences, with 0 as the
    	// default.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
	}
	
	private void saveListState() {
    	if (layoutManager != null) {
    		// The first fully visible row is stored, or 0 when no row is fully visible. With a
    		// playlist, the player state name and current index are stored too. commit writes
    		// synchronously before onPause returns.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == -1) {
    			listIndex = 0;
    		}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", listIndex);
        			if (playlist != null) {
        				editor.putString("playerState", playlist.playerState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			editor.commit();
        		}
        	}
    	}
	}
	
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	// The mode is set on both the local list and the service's list, because after a reload
    	// they can be different objects. Callers pass null as the message to change the mode
    	// silently.
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    	}
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    	}
    	SharedPreferences prefs = getAudioPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			editor.commit();
    		}
    	}
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }
	
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the local list directly. The name is
		// persisted, and a toast appears only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	
    	SharedPreferences prefs = getAudioPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
    	
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }
	
	//---- State and visibility flags ----------------------
	
	private boolean isPlaylistActive() {
		// true when the bound service's list is the same playlist as this screen's. Most UI
		// updates from the service are gated on this.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());	
	}
    
	private String getSoundTypeName(int type) {
		int id;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types handled above are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created and reused, so quick repeated taps replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int textColor) {
		// -1 means take the text colour from the toolbar theme. If the theme attribute is missing
		// (0), baseColor keeps its previous value. SRC_IN tints each icon with baseColor while
		// keeping its alpha.
		if (textColor == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			baseColor = textColor;
		}
		themeColor = baseColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), baseColor);
		}
		
		ImageView v;
		v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(baseColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(baseColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void requestWriteSettings(int permissionRequest, int itemIndex) {
		// The request is stored before the dialog opens. OK launches the system write-settings
		// page for this package with request code 50, and onActivityResult continues from there.
		// Cancel, any other button or dismissal drops the request.
		permissionRequestCode = permissionRequest;
		pendingTrackIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        				case DialogInterface.BUTTON_POSITIVE:
        					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        			    	intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
        			    	startActivityForResult(intent, 50);
        					break;
	        			case DialogInterface.BUTTON_NEGATIVE:
	            			permissionRequestCode = -1;			// transient, don't persist
	            			pendingTrackIndex = -1;
	            			break;
	            		default:
	            			permissionRequestCode = -1;			// transient, don't persist
	            			pendingTrackIndex = -1;
	            			break;
        			}
        		}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
        			permissionRequestCode = -1;			// transient, don't persist
        			pendingTrackIndex = -1;
				}
			}
		);
	}
	
	private void requestSetSound(int permissionRequest, int itemIndex) {
		permissionRequestCode = permissionRequest;
		pendingTrackIndex = itemIndex;
		// Without storage permission, the system decides whether a rationale dialog comes first.
		// With permission already granted, the code is mapped to its ringtone type, for example
		// PERMISSION_SET_NOTIFICATION to TYPE_NOTIFICATION, and the fields are cleared right away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
				    		@Override
				    		public void onClick(DialogInterface dialog, int which) {
				    			switch (which) {
				    				case DialogInterface.BUTTON_POSITIVE:
				    					// Reads the field at click time rather than the parameter,
				    					// so the code that was stored is the one sent.
				    					ActivityCompat.requestPermissions(Radio252346.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
				    					break;
				        			case DialogInterface.BUTTON_NEGATIVE:
				            			permissionRequestCode = -1;			// transient, don't persist
				            			pendingTrackIndex = -1;
				            			break;
				            		default:
				            			permissionRequestCode = -1;			// transient, don't persist
				            			pendingTrackIndex = -1;
				            			break;
				    			}
				    		}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				    			permissionRequestCode = -1;			// transient, don't persist
				    			pendingTrackIndex = -1;
							}
						}
					);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
			}
		}
		else {
			switch(permissionRequest) {
			case PERMISSION_SET_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the `which` value.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	//---- Ringtone / notification / alarm functions ------------------------
	
	private void setAsSound(int pos, int type) {
	
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, then telephony. The telephony check applies to ringtones only. For example,
		// on a device without a phone, TYPE_RINGTONE shows the Wi-Fi toast while TYPE_NOTIFICATION
		// still starts SetRingtoneService.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	//---- UI functions ------------------------
	
	private void setTrackTitle(String text) {
		// statusText is stored as well as displayed. It is saved across recreation and compared
		// with the no_track text by the stop handling.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setTimeText(String text) {
		// The view is looked up lazily and cached; onStop does not clear this reference.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void resetProgress() {
        // Resets the seek bar to 0 and the time text to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
	}
	
	private void stopBlinking() {
        // The blinker can leave the label invisible, so it is made visible once the blink stops.
        if ((blinker != null) && (currentTimeView != null)) {
        	blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
	}
	
	private void startBlinking() {
        if (blinker != null) {
        	blinker.start();
        }
	}
	
	private void showRefreshProgress() {
		// Before the menu exists, the request is only recorded, and onCreateOptionsMenu replays
		// it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshProgress() {
		// The pending flag is cleared too, so a menu created later does not start a spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	//---- Playlist functions ------------------------------------
	
	private void expandPlaylist() {
		
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio252346_PlaylistManager.class);
		// The manager receives a list shell built without resource arrays through its static
		// setter. The resource ids follow as extras, and SAVE_AFTER_EXPANDING asks it to write the
		// file afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252346/radio_playlist_7";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio252346_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252346_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252346_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252346_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252346_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252346_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshProgress();
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager is given the file name and the greatest acceptable age in milliseconds.
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252346.PlaylistManager.action.LOAD", null, 
				this, Radio252346_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252346_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
    
	private void updateAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once and then reused through setPlaylist. The scroll is restored
		// afterwards so it lands on the new rows.
		if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252346));
        }
       	else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
		restoreListScroll();
		if ((playlist != null) && (audioService != null)) {
       		// Auto-play starts only when the service is stopped, or paused on a different list, so
       		// a paused track on this list is not overridden. The request is cleared either way.
       		// For example, track 2 requested while this list is paused: nothing plays, and
       		// autoPlayTrack becomes -1.
       		if (autoPlayTrack >= 0) {
        		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            		playTrack(autoPlayTrack);
    			}
        		autoPlayTrack = -1;
       		}
           	else {
           		if (!pendingAutoPlay) {
           			return;
           		}
           		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               		playTrack(0);
    			}
        	}
           	pendingAutoPlay = false;
       	}
	}
    
    //---- Playback functions ------------------------------------
    
    private void playTrack(int position) {
    	
        if (playlist != null) {
			// The cursor is set first; the item itself is read from the adapter. Nothing plays
			// without an adapter, a readable item and a bound service.
			playlist.setCurrentIndex(position);
		}
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
			startService(intent);
            // Nulling the cached title view makes updateNowPlaying rewrite the title, since it
            // sets the title only when that reference is null. When unbound, the play intent is
            // also used to bind.
            trackTitleView = null;
        	if (!serviceBound) {
				serviceBinding = true;
        		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        	}
        	else {
        		updateNowPlaying();
        	}
		}
    }
    
	private String	statusText;
	
	private void updateNowPlaying() {
		// Only acts when the service holds this list. Any pending progress tick is removed before
		// a new one is posted one second later, so only one update loop runs.
		if ((audioService != null) && isPlaylistActive()) {
        	if (audioService.hasCurrentTrack()) {
    		   	if (trackTitleView == null) {
    		   		setTrackTitle(audioService.getNowPlayingText());
    		   	}
            	int pos = audioService.getPosition();
            	if (pos != -1) {
        			setTimeText(timeOf(pos));
            	}
            	else {
        			setTimeText("0:00");
            	}
        		if (audioService.isPlaying()) {
        			if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
        			}
        		}
        	}
        	else {
       			setTimeText("0:00");
        	}
        	
        	updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Play counts as playing only for this list. Exactly one of the play and pause buttons is
		// visible.
		playing = playing && isPlaylistActive();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playing) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
   				playButton.setVisibility(View.VISIBLE);
    		}
    	}

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
	   		if (playing) {
	   			pauseButton.setVisibility(View.VISIBLE);
	   		}
   			else {
   				pauseButton.setVisibility(View.GONE);
   			}
		}
	}
	
	//---- Listeners
	
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts from a service playing another list are ignored.
            if (!isPlaylistActive()) {
           		// Not my audio service
           		return;
            }
            
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
            	
                // The STATE extra must hold a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
			            if (audioService != null){
			            	setTrackTitle(audioService.getNowPlayingText());
			            }
						updatePlayPauseButtons(true);
				        stopBlinking();
				        if (seekBar != null) {
				        	seekBar.setProgress(0);
				        }
                    	setTimeText("0:00");
						break;
                    
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
				        stopBlinking();
				        // On stop the title is cleared unless it already shows the no-track text.
				        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
				        	setTrackTitle("");
				        }
						break;
					case Playing:
						updateNowPlaying();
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
                
                // Rows are redrawn after every state change so the highlighted track matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when its reference is set; the time text is updated in
                // both cases.
                if (seekBar != null) {
	                int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(pos);
	            	setTimeText(timeOf(pos));
                }
                else {
	                int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                	setTimeText(timeOf(pos));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Real text is blanked while the service
                // is stopped and the title is not the no-track string, so a stopped player does
                // not bring its last title back.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                	nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
	                if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
	                	nowPlayingText = "";
	                }
                }
            	setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
        }
   }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
	    	cacheBound = true;
	    	// The cache service loads the shared index file and then switches to this screen's own
	    	// cache file, in that order.
	    	cacheService.preload("audio_cache.dat");
	    	cacheService.switchTo("Radio252346_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	        trackInfoLoader = null;
        }
    };
    
    /**
     * Each tick flips the time label between visible and invisible, producing a blink. blinkVisible
     * holds the state for the next tick.
     */
    private BlinkTimer		blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
        		blinkVisible = !blinkVisible;
        	}
    	}
    });
    
    private static String timeOf(int seconds) {
    	return TimeFormatter.format(seconds);
    }
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick moves the seek bar and time label and re-posts itself one second later for
            // as long as the service is playing. It posts on the seek bar when one is set,
            // otherwise on the time label. A position of -1 shows "0:00".
            if (audioService != null) {
            	if (seekBar != null) {
            		int position = audioService.getPosition();
            		if (position != -1) {
						seekBar.setProgress(position);
	        			setTimeText(timeOf(position));
            		}
            		else {
	        			seekBar.setProgress(position);
            			setTimeText("0:00");
            		}
            		if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
            		}
            	}
            	else {
            		int position = audioService.getPosition();
            		if (position != -1) {
	        			setTimeText(timeOf(position));
            		}
            		else {
            			setTimeText("0:00");
            		}
            		if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
            		}
            	}
            }
        }
    };
}
