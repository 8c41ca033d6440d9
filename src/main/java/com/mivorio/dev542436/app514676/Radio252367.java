/*
 * Hosts a radio playlist screen. The list is shown in a RecyclerView, playback runs in a bound
 * AudioService driven by intents sent with startService, and the service's local broadcasts update
 * the title, time, seek bar and play/pause buttons. The playlist is either built at once from
 * parallel resource arrays or, when those arrays need expanding, loaded, expanded and saved by the
 * Radio252367_PlaylistManager service, which returns it through a static slot and a local
 * broadcast. onStart binds the service and registers three receivers, and onStop undoes both, so
 * most paths check for a null service or playlist. Long-pressing a row leads to sharing, a track
 * info dialog filled by background tasks, cache downloads, or setting a ringtone, notification or
 * alarm sound once the write-settings and storage permissions are granted.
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
 * Acts as its own click handler for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu listener; onCreate and setupRecyclerAdapter pass this instance for both roles.
 */
public class Radio252367 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent. It is saved and
     * restored as "StatusText" and compared with R.string.no_track before the title is blanked
     * after a stop.
     */
    private String statusText;

    /**
     * Both are created in onCreate. The layout manager's first fully visible row is what
     * saveListState stores and restoreScrollPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Playlist shown in the list. It is null until it is built from resources in onCreate or
     * delivered by the playlist manager, and it is replaced by the service's own instance when the
     * service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy; it is null before the
     * first bind, so every caller checks it.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart only while its field is null, then unregistered and
     * nulled in onStop, so a non-null value means registered.
     */
    private Radio252367.AudioServiceReceiver audioServiceReceiver;
    private Radio252367.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio252367.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers and onStop to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views are looked up lazily on first use. onStop clears trackTitleView and seekBar; the title
     * view is found again on its next use, but the seek bar is looked up only when a Stopped
     * broadcast arrives. playTrack also clears trackTitleView so that syncWithService rewrites the
     * title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Non-null only while the inflated options menu contains the refresh item;
     * startRefreshProgress expands its action view and stopRefreshProgress collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists, so that onCreateOptionsMenu
     * can start the progress later; it is kept across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;

    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private Radio252367.CacheSyncTask cacheSyncTask;

    /**
     * Created together with the activity on the main thread, so runnables posted from track info
     * callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Content of the track info dialog. These fields are filled by showTrackInfo or the
     * TrackInfoListener, read by onPrepareDialog, and saved in onSaveInstanceState so the dialog
     * can be refilled after recreation; trackInfoScrollY is the scroll offset of the description.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * Task that is fetching track info. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and set back to null once a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is wanted. It must be set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * because onPrepareDialog reads it to start the loader; it is also parcelled into the saved
     * state.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URI of the last live stream whose stats failed with an IO or parse error. isNewHtml returns
     * false for it, so a repeat request shows the title without contacting the stream again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. The dialog's OK button and its cancel listener clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * the offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * serviceBinding marks a bind in progress so that onStart does not bind twice. serviceBound
     * becomes true in onServiceConnected, and onStop resets both flags, but only when the
     * connection had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is played once the service and the adapter are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, index 0 is played once the service is connected; onCreate starts it at false.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Takes the mode from the first source available: the activity's playlist, then the bound
     * service, then SEQUENTIAL. In onCreate both fields are still null on a fresh instance, so a
     * playlist built there starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Whether the resource arrays describe a playlist the manager must expand. When true, loading,
     * expanding and saving go through the manager service instead of building the list in place.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable on
     * a fresh start, and it is saved across recreation.
     */
    private boolean refreshNeeded;

    // Request codes for storage permission requests
    private static final int SOUND_RINGTONE = 1;
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    /**
     * Sound request waiting on a permission dialog or on the system settings screen; -1 in both
     * fields means nothing is pending, and every exit from the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Builds the share line as the title, then a bracketed list of the non-empty artist, album and
     * year, then the URI for remote items. For title "Song", artist "A", no album and year "1999"
     * the text is "Song (A, 1999)". With no title it is just the URI, and a null item gives an
     * empty string; every result is passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Brackets are added only when at least one of the three parts is present, and the
                // first part present opens the list without a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum)
                            trackTitle += ", " + trackAlbum;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    } else if (hasYear)
                        trackTitle += trackYear;

                    trackTitle += ")";
                }

                // Remote items have their URI appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }

                text = trackTitle;
            } else {
                // Without a title the URI alone is used; if the URI is also empty the text stays
                // "".
                String mediaUrl = item.uri;
                if (mediaUrl != null && mediaUrl.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * position is the playlist position chosen in the context menu and is passed on as the item
     * index to setItemAsSound. requestCode is SOUND_RINGTONE, SOUND_NOTIFICATION or
     * SOUND_ALARM and doubles as the permission request code.
     */
    private void requestSetAsSound(int requestCode, int position) {
        // Stored before any dialog appears so that the button callbacks and
        // onRequestPermissionsResult know which sound and row to finish with.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // first. OK requests the permission with the pending code; Cancel or back clears the
            // pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252367.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                        }
                    }

                }, cancelListener);
            } else {
                // The grant result comes back to onRequestPermissionsResult under the same request
                // code, which maps it to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code maps straight to a RingtoneManager type.
            // Any other code does nothing, but the pending state is still cleared.
            switch (requestCode) {
                case SOUND_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case SOUND_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case SOUND_ALARM:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.action.LOAD",
                null,
                this,
                Radio252367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252367_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called from a stream-stats callback. The task fields are cleared at once, while the switch
     * from the progress dialog to the info dialog is posted to the handler so it runs on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // No stats, or the shared empty instance, means only the item title is shown
                    // and the stream section stays empty.
                    if (streamStats == null || streamStats == StreamStats.empty()) {
                        trackTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after two line
                        // separators, for example "Station\n\nSong" where the separator is "\n".
                        trackTitle = item.title;
                        if (streamStats.getSongTitle().length() > 0)
                            trackTitle += separator + separator + streamStats.getSongTitle();

                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow on their own lines, and the last line has no trailing
                        // separator.
                        shoutcastInfo = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, streamStats.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }

                    // Stream info has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = shoutcastInfo;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True for any non-null URI other than the last one that failed; null gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the
     * activity's. Service broadcasts and the pause button are ignored otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Assumes a phone unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                isPhone = false;
        }

        return isPhone;
    }

    /**
     * Opens the system screen where the user grants write-settings access for this package. When
     * that screen returns, onActivityResult checks the grant and resumes requestSetAsSound with
     * the stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_AND_SET_SOUND);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
    }

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * -1 means not resolved yet. onCreate fills it with the app accent colour, which is later
     * passed with the app name into the fallback share text.
     */
    private int themeColor = -1;
    private int toolbarColor;
    /**
     * Both start as white with alpha 0xdf until applyThemeColors replaces them.
     */
    private int themeTextColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;

    /**
     * A textColor of -1 means the colour is looked up from the toolbar theme; opaque white
     * (0xFFFFFFFF) is the same int, so it also triggers the lookup. The accent colour comes from
     * the same theme, with the text colour as its default. The text colour tints the play, pause
     * and stop icons with SRC_IN and colours the title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        } else
            themeTextColor = textColor;

        themeAccentColor = themeTextColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeTextColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(themeTextColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(themeTextColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Supplies the layout that the base class sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle retainedState) {
        super.onCreate(retainedState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252367_activity_title);

        // The controls layout replaces the stub. NO_ID leaves the inflated root with the id from
        // its own layout, and the stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Each button is registered only if the inflated controls contain it.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener((View.OnClickListener)this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener((View.OnClickListener)this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener((View.OnClickListener)this);

        // The layout must contain this view; it is used without a null check here and in several
        // click paths.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // wasGettingTrackInfo records that a track info fetch was under way before recreation;
        // together with showingTrackInfo it forces a fresh playlist load below.
        boolean wasGettingTrackInfo = false;
        if (retainedState != null) {
            // Restores what onSaveInstanceState wrote, using the same keys.
            showingTrackInfo = retainedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = retainedState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem)retainedState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                wasGettingTrackInfo = true;

            trackTitle = retainedState.getString("TrackInfoTitle");
            trackAlbum = retainedState.getString("TrackInfoAlbum");
            trackArtist = retainedState.getString("TrackInfoArtist");
            trackYear = retainedState.getString("TrackInfoYear");
            trackShoutcast = retainedState.getString("TrackInfoShoutcast");
            trackDescription = retainedState.getString("TrackInfoDescription");
            trackInfoScrollY = retainedState.getInt("TrackInfoScrollY", 0);

            // Reapplied so that the title bar shows the same text after recreation.
            statusText = retainedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = retainedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = retainedState.getBoolean("NeedRefreshAction");
            playlistExpandable = retainedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if (intent != null && retainedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The first track is never auto-played from this path; only an explicit AutoPlayTrack
        // index is.
        autoPlayFirst = false;

        final boolean wasTrackInfoShowing = showingTrackInfo;
        final boolean wasGettingTrackInfoFinal = wasGettingTrackInfo;

        // While the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the list. Only a fresh start recomputes expandability, and an
        // expansion in progress shows the refresh spinner.
        if (Radio252367_PlaylistManager.isLoadingOrExpanding(this)) {
            if (retainedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252367_track_types, R.array.Radio252367_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio252367_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else {
            // Otherwise an expandable list is loaded from the saved file, with a maximum age of 0
            // when the track info dialog was showing or being fetched and 86,400,000 ms (24 hours)
            // otherwise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252367_track_types, R.array.Radio252367_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                loadPlaylist(wasTrackInfoShowing || wasGettingTrackInfoFinal ? 0L : 86400000L);
            } else {
                // A list that needs no expanding is built here from the four parallel resource
                // arrays, with automatic loading, the current shuffle mode, repeat off and this
                // class as owner, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252367/radio_playlist_28";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio252367_track_files,
                        R.array.Radio252367_track_titles,
                        R.array.Radio252367_track_descriptions,
                        R.array.Radio252367_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                setupRecyclerAdapter();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is stored in rotation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before
     * the SAVE intent starts; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.action.SAVE",
                null,
                Radio252367.this,
                Radio252367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252367_playlist.json");
        Radio252367_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses a category constant as its group id and the playlist position as its item
     * id, which onContextItemSelected decodes. Invalid positions get no menu, and the ringtone
     * entry also needs a phone-capable device. With the default switches, at most track info and
     * share appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(CATEGORY_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && isPhoneCapable())
                    menu.add(CATEGORY_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationSoundEnabled)
                    menu.add(CATEGORY_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmSoundEnabled)
                    menu.add(CATEGORY_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(CATEGORY_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private int rotation = -1;
    private Toast toast = null;

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_AND_SET_SOUND = 50;

    /**
     * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context menu entries. onContextItemSelected switches on them and treats the
     * item id as the playlist position.
     */
    private static final int CATEGORY_MENU_RINGTONE = 1;
    private static final int CATEGORY_MENU_NOTIFICATION = 2;
    private static final int CATEGORY_MENU_ALARM = 3;
    private static final int CATEGORY_MENU_SHARE = 4;
    private static final int CATEGORY_MENU_TRACK_INFO = 6;

    private static final int CATEGORY_MENU_DOWNLOAD = 11;
    private static final int CATEGORY_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CATEGORY_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CATEGORY_MENU_PLAY = 14;
    private static final int CATEGORY_MENU_RESUME = 15;
    private static final int CATEGORY_MENU_PAUSE = 16;
    private static final int CATEGORY_MENU_STOP = 17;
    private static final int CATEGORY_MENU_SYNC = 18;
    private static final int CATEGORY_MENU_DELETE = 19;

    /**
     * Looks the view up on first use and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until it can be
     * shown or saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queuing another toast; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or at 0 without a playlist. Player type 3 is set both on the service
        // field and in the intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send the matching service action; without a bound service the
            // taps do nothing.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves to the other track.
            // Otherwise only the local cursor moves, and the rows are redrawn to show the new
            // current item.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode, so any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist the mode counts as OFF, so the tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs when the write-settings screen closes. If the grant is now present and a request is
     * pending, requestSetAsSound continues, which may still ask for storage permission; otherwise
     * the pending request is dropped. Every result is also passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_AND_SET_SOUND) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestSetAsSound(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The three sound codes are handled here using pendingPosition, because the grant callback
        // carries no row position. An empty grantResults array, as after an interrupted request,
        // counts as denied.
        switch (requestCode) {
            case SOUND_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case SOUND_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SOUND_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after every result, including those handled by super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar when shareVisible is set; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for playlists that can be refreshed. A progress request
        // made before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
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

        // handled stays false for unknown items, so super.onOptionsItemSelected gets them. The
        // shuffle items also leave it false, so super receives them after the mode change.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The share text prefers what the service is playing, ignoring its "no track"
            // placeholder and adding the URI for remote items; this branch does not require the
            // service to be playing this activity's playlist. Next comes the activity playlist's
            // current item, and if the text is still empty, the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio252367.this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expanding, so that setupRecyclerAdapter can
            // restore it when the new playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // This screen has no current-track navigation; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            default:
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Updates the activity's playlist and, separately, the service's playlist object, then
     * persists the enum name under PREFERENCE_KEY_SHUFFLE_MODE with a synchronous commit. Menu
     * callers pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeName) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0)
            showToast(modeName);
    }

    /**
     * The service is told through its setter, while the activity playlist's field is set directly.
     * The mode name is persisted with commit, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Keys in the file returned by getAppPreferences; the stored values are enum names such as
     * "SHUFFLE" or "ONE_TRACK".
     */
    private static final String PREFERENCE_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stores the first fully visible row in the activity's private preferences, falling back to 0
     * when no row is fully visible or the list is empty. It also stores the playlist's
     * player-state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Creates the adapter once and afterwards swaps in the new playlist, then restores the scroll
     * position. Pending auto-play runs only once the service exists: a specific track takes
     * precedence over the first track, and it plays only if the service is stopped or is paused on
     * another playlist. For example, with the service paused on this same playlist nothing plays,
     * but autoPlayTrack is still reset.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;

        final PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252367);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The shuffle and repeat modes are kept in this file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's current index is set before the item is looked up. Nothing is sent unless the
     * adapter has an item at that index and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached view makes syncWithService read the now-playing title from
                // the service again.
                trackTitleView = null;
                // Binding with the play intent connects to that intent's service, and
                // serviceBinding stops onStart from binding again meanwhile. When the service is
                // already bound, the UI is synced at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    syncWithService();
            }
        }
    }

    /**
     * Falls back to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. A position of -1 shows "0:00".
     * While playing, any queued progressRunnable is removed before it is reposted 1000 ms later,
     * so only one update loop runs.
     */
    private void syncWithService() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when no title view is cached, which is
                // the case right after playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPos = audioService.getPosition();
                if (curPos != -1)
                    setCurrentTimeText(TimeFormatter.format(curPos));
                else
                    setCurrentTimeText("0:00");

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign playlist = newPlaylist first, so this compares the service's
                // list with the new one. If the service's list is a different playlist, the method
                // returns before handing anything over, and the service keeps its list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept only if the item at that index matches what the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list, first by item and then by URI. For example, a service at index 4
                    // playing a URI now at index 2 gives index 2. Not finding it gives -1, which
                    // isValidIndex rejects, so the new list's index is left alone.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                        } else
                            currentTrack = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Tracks the connection to AudioService made by bindService in onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes a reference to the service; from here on serviceBound is true.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            syncWithService();

            // A service paused on this playlist starts the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the activity's playlist.
                // If it already holds the same playlist, the activity adopts the service's
                // instance so both share one current index and state, and the adapter is pointed
                // at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Pending auto-play from the launch intent runs now that the service is there;
                // both flags are cleared so it happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private boolean cacheBound;

    /**
     * On connect, the shared cache file is preloaded before the service switches to this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.preload(AUDIO_CACHE_FILENAME);
            audioCacheService.switchTo("Radio252367_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }

    };

    /**
     * Expands the refresh item's action view as a progress indicator. When the menu does not exist
     * yet, progressWhenReady defers this to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also cancels a deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the manager's replies to the LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list when it has no playlist or its playlist is the same as the old one. The
                // repeat and shuffle modes are captured the same way.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot; null means nothing was loaded,
                // and the broadcast is then ignored.
                Playlist loadedPlaylist = Radio252367_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded list takes the activity's current repeat and shuffle modes,
                    // whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's playlist is reconciled with the new one before the adapter is
                    // rebuilt.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // The loaded list is written back through the manager. The EXPANDED branch
                    // below does not save, because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncWithService();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without saving, syncing the controls or
                // starting the blink.
                boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio252367_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner is stopped even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                // effect: it stops the spinner.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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
     * Builds the EXPAND request. A playlist carrying the name, modes and owner class is placed in
     * the manager's static slot, and the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING go in the intent, which uses the application context. The spinner
     * starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio252367_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252367/radio_playlist_28";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252367_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252367_track_files);
        intent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252367_track_titles);
        intent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252367_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252367_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252367_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Mirrors the service's broadcasts in the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts arriving while the service plays another playlist are dropped entirely.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing extra.
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped: {
                        // Stopped resets the seek bar and time, brings back the play button, stops
                        // the blinking with the time left visible, and blanks the title unless it
                        // shows the "no track" text. This is the only place the seek bar is looked
                        // up.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Preparing shows the upcoming title and the pause button before playback
                    // begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // Playing syncs the title, time and progress polling with the service.
                    case Playing:
                        syncWithService();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused makes the time display blink until another state arrives.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }

                    default:
                        break;
                }

                // The rows are redrawn after every state change so the adapter can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, and the seek bar moves only if it has been
                // looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string. A non-empty text is blanked while
                // the service is stopped and the title is not already "no track"; for example, a
                // title arriving after a stop leaves the bar empty.
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Background pass that reconciles cache entries with the playlist items. It checks isCancelled
     * before each item and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio252367 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Without both a playlist and a cache service, nothing is checked and false is
            // returned.
            boolean forceUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheMode = CacheSettings.isCacheEnabled();
                boolean cacheOption = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of the service's item, and because audioIsPlaying
                    // is false the current-item update further down does not run.
                    AudioItem currentAudioItem = audioIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, newCount = activity.playlist.size(); i < newCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;
                            boolean isCurrentlyPlaying = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasEntry(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);

                                // A cached flag is cleared when caching is off, the file name is
                                // empty, or the file is gone.
                                if (cacheItem.cached) {
                                    if (!isCacheMode || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(mediaUri, false);

                                        forceUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is reset to NONE when its file is
                                    // unusable and is marked cached otherwise; either way the list
                                    // needs a redraw.
                                    if (!isCacheMode || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    } else
                                        activity.audioCacheService.setFlag(mediaUri, true);

                                    forceUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are downloaded only when auto-download is on.
                                if (cacheOption && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Entries still marked as playing or streaming are stopped
                                    // unless they are the item the service is playing from this
                                    // playlist.
                                    if (!audioIsPlaying || !isCurrentlyPlaying) {
                                        activity.audioCacheService.setState(mediaUri, CacheItem.CacheState.STOPPED);

                                        forceUpdate = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (audioIsPlaying && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setState(mediaUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                    forceUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(mediaUri, CacheItem.CacheState.PAUSED);

                                    forceUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run.
                    for (int i = 0, newCount = activity.playlist.size(); i < newCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);

                                if (cacheItem.cached) {
                                    if (!isCacheMode || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(mediaUri, false);

                                        forceUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!isCacheMode || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    } else
                                        activity.audioCacheService.setFlag(mediaUri, true);

                                    forceUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return forceUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only if something changed and the task was not cancelled.
            boolean requestUpdate = result.booleanValue();
            if (!isCancelled()) {
                if (requestUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * The keys match those read in onCreate. The scroll offset is read only from a live dialog;
     * otherwise nothing is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Binds to the audio service with the START action and player type 3 unless it is already
     * bound or binding, registers the three local receivers, then syncs the UI. Before the
     * connection arrives, the sync does nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // currentCache is read again from preferences on each start.
        currentCache = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // within this process reach them; each filter also carries the DEFAULT category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio252367.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio252367.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio252367.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        syncWithService();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again, SAVED reloads the file with a 24-hour maximum age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio252367_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll state is saved on every pause so it survives the activity being killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes what onStart set up, and also saves, cancels and stops the work that depends on the
     * activity being visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio252367_PlaylistManager.isSavingOrExpanding(Radio252367.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Both flags are reset only when the connection had completed.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Stops the progress loop that syncWithService posts.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Any running track info fetch is cancelled and the service reference is dropped before
     * super.onDestroy runs.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu and the group id is the
     * category. Id -1 and unknown groups go to super; handled categories return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int category = item.getGroupId();
            switch (category) {
                case CATEGORY_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound requests first need the write-settings grant and then storage
                        // permission. requestWriteSettingsPermission sends the user to the system
                        // screen, and onActivityResult resumes the flow.
                        if (canWriteSettings())
                            requestSetAsSound(SOUND_RINGTONE, id);
                        else
                            requestWriteSettingsPermission(SOUND_RINGTONE, id);
                    }

                    break;

                case CATEGORY_MENU_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(SOUND_NOTIFICATION, id);
                        else
                            requestWriteSettingsPermission(SOUND_NOTIFICATION, id);
                    }

                    break;

                case CATEGORY_MENU_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(SOUND_ALARM, id);
                        else
                            requestWriteSettingsPermission(SOUND_ALARM, id);
                    }

                    break;

                case CATEGORY_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // Uses the same text builder as the toolbar share, but for the
                        // long-pressed row.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio252367.this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(Radio252367.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(Radio252367.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;

                case CATEGORY_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored first; showDialog then calls onPrepareDialog,
                            // which starts the loader for it.
                            gettingTrackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case CATEGORY_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable items that are not live streams qualify. The play
                        // intent is wrapped in a PendingIntent and handed to the cache service
                        // with autoplay requested.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so it is not matched to an existing
                            // PendingIntent with an equal intent and replaced.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252367_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);

                            // The play intent carries a second PendingIntent that asks the
                            // playlist manager to load this activity's saved file.
                            Intent loadIntent = Radio252367_PlaylistManager.createLoadIntent(this, "Radio252367_playlist.json");
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action starts the service with the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case CATEGORY_MENU_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Queuing applies the same checks but requests no autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            } else
                                audioCacheService.download(audioItem.uri);
                        }
                    }

                    break;

                case CATEGORY_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;

                case CATEGORY_MENU_PLAY:
                case CATEGORY_MENU_RESUME:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                case CATEGORY_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case CATEGORY_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                // For the row being played, playback stops first. The cached size is then reset to
                // 0 when the cache service is bound, and the rows are redrawn only if one of these
                // steps ran.
                case CATEGORY_MENU_SYNC:
                    if (audioService != null && playlist != null) {
                        boolean syncEnabled = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(id), 0);

                            syncEnabled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);

                            syncEnabled = true;
                        }

                        if (syncEnabled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Deletes the cached copy, either directly or through the DELETE action.
                case CATEGORY_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);

                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Switches for the context menu and the toolbar. By default only sharing is on, and the share
     * action is visible.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType currentCache = PlayerType.STREAM;

    /**
     * Each tick flips the time view between visible and invisible. blinkVisible starts false, so
     * the first tick hides the view. The timer is started on Paused and stopped by the other
     * states and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }

    });

    private boolean blinkVisible = false;

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying) {
            playing = isPlayingCurrentPlaylist();
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item,
     * and a phone when a ringtone is being set; each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    // Live streams can't be used as sounds.
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resource;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resource);
    }

    /**
     * Live streams fetch stream stats, while other items read tag info from an asset or from their
     * URI.
     */
    private void startTrackInfoLoaderTask(final AudioItem item) {
        if (item.type.isLiveStream()) {
            // A stream URI that failed before skips the fetch and shows the item's title with no
            // stats.
            if (isNewHtml(item.uri)) {
                gettingTrackInfoItem = item;

                StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {

                    @Override
                    public void onStreamStats(StreamStats streamStats) {
                        showTrackInfo(item, streamStats);
                    }

                    @Override
                    public void onError(String uri, int code) {
                        // Only IO and parse failures are remembered, so other errors allow a retry
                        // on the next request.
                        if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                            lastBadHtml = uri;
                        gettingTrackInfoItem = null;
                        trackInfoTask = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio252367.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                });

                trackInfoTask = task;
                task.execute(item.uri);
            } else
                showTrackInfo(item, StreamStats.empty());
        } else {
            // Non-live items are read through a TrackInfoListener, which fills the dialog fields
            // on the main thread.
            gettingTrackInfoItem = item;

            TrackInfoListener trackInfoCreator = new TrackInfoListener() {

                @Override
                public void onTrackInfo(TrackInfo info) {
                    // A null result becomes four empty strings, so the dialog still opens, using
                    // the title fallback.
                    final TrackInfo trackInfo = info != null ? info : new TrackInfo("", "", "", "");
                    gettingTrackInfoItem = null;
                    trackInfoTask = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackTitle = trackInfo.getTitle();
                                trackAlbum = trackInfo.getAlbum();
                                trackArtist = trackInfo.getArtist();
                                trackYear = trackInfo.getYear();
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                showDialog(DIALOG_TRACK_INFO);
                            }

                        });
                    }
                }

            };

            // Asset paths are prefixed with the playlist folder: folder "music" and URI "a.mp3"
            // give "music/a.mp3".
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(trackInfoCreator);

                trackInfoTask = task;

                try {
                    String assetPath = item.uri;

                    String audioFolder = playlist != null ? playlist.folder : null;
                    if (!(audioFolder == null || "".equals(audioFolder)))
                        assetPath = audioFolder + "/" + assetPath;

                    // openFd works only for assets stored uncompressed. A compressed one throws
                    // FileNotFoundException, which is an IOException, and lands in the catch.
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);

                    task.execute(afd);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();

                    // A failed open clears the request and removes the progress dialog without
                    // showing a message.
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
            } else {
                // All other items are read from their URI.
                StreamInfoTask task = new StreamInfoTask(trackInfoCreator);

                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A mutedColor of -1 means no swatch; otherwise it colours the controls bar. textColor is
     * passed on, with -1 again meaning a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout mediaBar = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaBar != null)
                mediaBar.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar and the time, and
     * stops reposting once isPlaying is false. A position of -1 from the service shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean keepPosted = audioService.isPlaying();
                    if (keepPosted)
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    else
                        setCurrentTimeText("0:00");

                    boolean keepPosted = audioService.isPlaying();
                    if (keepPosted)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    /**
     * Preloaded by the cache service before it switches to this activity's cache file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Managed dialogs: each one is created once per id and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A new root view is inflated each time this dialog is created, and
                // onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInt, int which) {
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each showDialog of the progress dialog starts a loader for the pending item. Without a
        // pending item, the removal is posted to the handler rather than done inside this call.
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                startTrackInfoLoaderTask(item);
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // The title falls back to the "no title" string. Each of the artist, album, year,
            // stream and description sections shows its heading, divider and text only when its
            // value is non-empty, and otherwise all three are GONE. For stream info, only the
            // title, stream and description can show.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null)
                    tvTitle.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tvArtist != null) {
                        tvArtist.setText(trackArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tvArtist != null)
                        tvArtist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tvAlbum != null) {
                        tvAlbum.setText(trackAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tvAlbum != null)
                        tvAlbum.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tvYear != null) {
                        tvYear.setText(trackYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tvYear != null)
                        tvYear.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(trackShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tvShoutcast != null)
                        tvShoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tvDescription != null) {
                        tvDescription.setText(trackDescription);
                        tvDescription.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; it is restored only when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tvDescription != null)
                        tvDescription.setVisibility(View.GONE);
                }
            }
        }
    }

}
