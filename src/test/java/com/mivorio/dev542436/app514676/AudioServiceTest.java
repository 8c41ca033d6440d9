/*
 * Drives AudioService directly through onStartCommand against a local RadioServer and records what
 * the service broadcasts. setUp starts the server and registers a local receiver that sorts state
 * and error broadcasts into two lists. It then creates the service with Robolectric and gives it a
 * two-track playlist. send builds a start intent, calls onStartCommand and then idles the main
 * looper, so posted work has run before each assertion. Each test registers its media with
 * RadioHost before playing, and tearDown stops the server.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final RadioServer server = new RadioServer();
    /**
     * Filled in arrival order by the receiver, so a test can assert the exact sequence of states,
     * repeats included.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only two actions are registered, so anything that does not end in STATE_CHANGED
                // is an error broadcast.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // create() runs onCreate only; the service is never started through the system, so every
        // command reaches it through send.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        // The four arrays are parallel. Index 0 is the live stream titled Live and index 1 is the
        // file titled Morning. The third array gives both tracks empty descriptions and the fourth
        // gives their types.
        playlist = expander.expand(new String[]{RadioServer.STREAM_URL, RadioServer.BASE_URL + "/files/morning.mp3"},
                new String[]{"Live", "Morning"}, new String[]{"", ""}, new String[]{"live", "file"}).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // A negative index leaves the track extra out, for actions such as pause, next and stop
        // that don't pick a track.
        if (index >= 0) {
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Preparation and broadcasts are posted to the main looper. Idling it for 300 ms of looper
        // time lets them run before the caller asserts.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeStopMoveThroughTheStates() {
        RadioHost.registerMedia(RadioServer.STREAM_URL);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The state must also show on the playlist object that was handed to setPlaylist.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isStreaming());
        assertEquals("Live", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1.
        assertEquals(-1, service.getPosition());

        // Preparing appears only before the first play; resuming from pause goes straight back to
        // Playing.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void nextPlaysTheFollowingTrackAndStopsAtTheEndOfAFile() {
        RadioHost.registerMedia(RadioServer.STREAM_URL);
        RadioHost.registerMedia(RadioServer.BASE_URL + "/files/morning.mp3");
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        // Next moves the playlist from index 0 to index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // morning.mp3 is 400 frames of 26 ms: it ends after about 10 s; autoplay is off and repeat is OFF.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        // The index stays at 1 after the file ends: reaching the end neither advances nor wraps to
        // the first track.
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void anUnreachableServerStopsWithAnError() {
        // The server is stopped before play, so the stream can't be reached and play must end in
        // Stopped with exactly one error broadcast.
        server.stop();
        RadioHost.registerMedia(RadioServer.STREAM_URL);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The message doubles as the assertion text, so a failure shows what was received; the
        // prefix names the track's title from the playlist.
        assertTrue(errors.get(0), errors.get(0).startsWith("Unable to play Live: "));
    }
}
