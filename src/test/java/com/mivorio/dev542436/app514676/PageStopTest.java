/*
 * Plays the first row of a page against a local RadioServer, then drives the activity controller
 * through stop and start while watching the current-time view. play builds the page, runs the
 * ServiceHost, lays out the list so row 0 has a holder and clicks it. Radio252377's blinking
 * paused time is sampled with PausedTimeBlinkTest.timeVisibility. Radio252440's time text is
 * compared across runs of the host with 3000.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;

import radioserver.RadioServer;

/** A page's timers stop with the screen and run again when it starts. */
@RunWith(RobolectricTestRunner.class)
public class PageStopTest {
    private final RadioServer server = new RadioServer();
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Station media is registered before any page exists, so the first play can find it.
        RadioHost.registerStation();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens the page and plays its first row, the live stream. */
    private Activity play(Class<? extends Activity> page) {
        controller = Robolectric.buildActivity(page).setup();
        host.run();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(300);
        return activity;
    }

    @Test
    public void radio252377sPausedTimeBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        Activity activity = play(Radio252377.class);
        View time = activity.findViewById(R.id.time_current);
        activity.findViewById(R.id.pause).performClick();
        // The host runs after the pause click, so the paused state reaches the page before any
        // sampling.
        host.run();

        controller.pause().stop();
        List<Integer> stopped = PausedTimeBlinkTest.timeVisibility(host, time);
        // One distinct visibility value while stopped means the blink has halted.
        assertEquals(stopped.toString(), 1, new HashSet<>(stopped).size());

        // restart brings the stopped page back through onRestart and onStart.
        controller.restart();
        host.run();
        List<Integer> back = PausedTimeBlinkTest.timeVisibility(host, time);
        // Both VISIBLE and INVISIBLE must appear, which shows the blink is running again.
        assertTrue(back.toString(), back.contains(View.VISIBLE) && back.contains(View.INVISIBLE));
    }

    @Test
    public void radio252440sTimeStopsWithTheScreenAndRunsAgainWhenItStarts() {
        Activity activity = play(Radio252440.class);
        host.run(3000);
        // Playback must really be running, so a frozen time below comes from the stopped screen
        // and not from stopped playback.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        TextView time = activity.findViewById(R.id.time_current);

        controller.pause().stop();
        String stopped = time.getText().toString();
        host.run(3000);
        // The text stays the same while the screen is stopped, even though playback goes on.
        assertEquals(stopped, time.getText().toString());

        controller.start();
        host.run(3000);
        // After start the time text moves on from the value it had while stopped.
        assertNotEquals(stopped, time.getText().toString());
    }
}
