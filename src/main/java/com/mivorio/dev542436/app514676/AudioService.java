/*
 * Owns at most one MediaPlayer at a time and drives it from start intents, while pages read its
 * state through the bound object and through local broadcasts. PlaylistManagers register playlists
 * in a static table by id, so a PLAY intent can switch to one of them. The current playlist's
 * cursor and playerState are changed in place. Every state change goes through setState, which
 * mirrors it into the playlist, runs the once-a-second position broadcasts while Playing, and
 * announces STATE_CHANGED.
 */
package com.mivorio.dev542436.app514676;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Pages bind to it (action START) and send it the
 * actions PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS; it reports through local broadcasts
 * (category DEFAULT): STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (seconds), TRACK_CHANGED
 * and ERROR. The playlist it plays is the page's own object: it moves its cursor and sets its playerState.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PACKAGE = "com.mivorio.dev542436.app514676";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final long POSITION_PERIOD_MS = 1000;

    /** Playlists the PlaylistManagers handed over, by id, for PLAY intents that name a playlist. */
    private static final Map<String, Playlist> handedOver = new ConcurrentHashMap<>();

    /**
     * Kept from the last intent that carried the extra, and echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private LocalBroadcastManager broadcasts;
    /**
     * A main-looper handler, so position ticks run on the main thread whichever thread called
     * setState.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so pausing or stopping ends the loop at the next
            // tick; releasePlayer also removes a pending tick.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    /** A PlaylistManager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A later hand-over with the same id replaces the earlier object. This class never removes
        // entries, and null playlists or ids are ignored.
        if (playlist != null && playlist.id != null) {
            handedOver.put(playlist.id, playlist);
        }
    }

    /** A PlaylistManager expanded this playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            handedOver.put(playlist.id, playlist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // When the extra is missing, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (intent.getAction()) {
            case ACTION_PLAY: {
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // Switches only to a different playlist that has been handed over; an unknown id
                // keeps the current one. The index defaults to the playlist's cursor, or to -1
                // (the first track) when there is no playlist.
                if (id != null && (playlist == null || !id.equals(playlist.id)) && handedOver.containsKey(id)) {
                    playlist = handedOver.get(id);
                }
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
                break;
            }
            case ACTION_PAUSE:
                // Only a Playing track pauses; a PAUSE while Preparing is ignored.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                stopPlayback();
                break;
            case ACTION_NEXT:
                if (playlist != null) {
                    // Both buttons move the playlist cursor first, then play whatever index it
                    // lands on.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION_PREVIOUS:
                if (playlist != null) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        // Not sticky: if the process is killed, the system does not recreate the service unless
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** Plays the track at index (the first one for -1); resumes it when it is the paused track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A reloaded list holds copies of its items: the paused track at the same row still resumes.
        boolean sameTrack = item == currentItem || (index == playlist.getCurrentIndex() && item.isSameAs(currentItem));
        playlist.setCurrentIndex(index);
        if (state == PlaybackState.Paused && sameTrack) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is built, so two players never exist
        // together. Pages hear of the new track and the Preparing state before preparation starts.
        releasePlayer();
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets; for
                // example, folder "songs" with uri "a.mp3" opens "songs/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous: playback begins in onPrepared, or onError reports the failure.
            player.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from opening the asset or setting the source lands here; it
            // stops playback and reports the error.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** At the end of a track: repeat it (ONE_TRACK), go on (autoPlay or ALL_TRACKS) or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Restarts the same player in place; the state stays Playing and no broadcast is sent.
            mp.seekTo(0);
            mp.start();
            return;
        }
        // The cursor is compared before and after next(). For example, at index 2, if next() moves
        // to 3 then track 3 plays; if the cursor stays at 2, or there is no advance, playback
        // stops.
        int before = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null && (autoPlay || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        if (playlist != null && playlist.getCurrentIndex() != before) {
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    private void fail(String reason) {
        // The title is read before currentItem is cleared, because the error message formats
        // R.string.audio_error_playing with the title and the reason.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        String message = getString(R.string.audio_error_playing, title, reason);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        broadcast(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        // Removing the tick first stops position broadcasts for a player that is about to go away.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the shared playlist, so pages that read it see playback
            // without waiting for a broadcast.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Removing before posting keeps a single ticker loop even when Playing is set twice,
            // and the first position goes out at once.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
        broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED").putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    /** Stops and releases the player; no track is loaded afterwards. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        // Only an actual change is broadcast, so a repeated STOP sends just one STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** Whether the next track starts when one ends. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Written straight into the playlist, where onCompletion reads it; without a playlist
            // the call does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        // True while Preparing, Playing or Paused.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The playback position in seconds, -1 when nothing is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // Whole seconds, rounded down: 61,500 ms gives 61.
            return player.getCurrentPosition() / 1000;
        }
        return -1;
    }

    /** The current track's title (its URL when it has none), or the no-track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        // These getters return the action strings that pages put on the intents they start this
        // service with.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
