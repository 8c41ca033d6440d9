/*
 * Runs one Robolectric check for each page class listed in pages(). For each one, the activity is
 * built by reflection and its first row is clicked to start playback. The time view's visibility
 * is then sampled over timed host runs, first while paused and then while playing. The RadioServer
 * is started inside the test and stopped in tearDown. The controller is kept in a field so
 * tearDown can pause, stop and destroy the page even after a failed assertion.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import radioserver.RadioServer;

/** The pages whose time blinked while playing instead of while paused: paused it blinks, playing it holds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedTimeBlinkTest {
    /**
     * The name pattern "{0}" makes each run's name the page string, so a failing run names its
     * page class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        List<Object[]> pages = new ArrayList<>();
        // Each string must be the simple name of an Activity subclass in this test's package. A
        // misspelt name fails in Class.forName, and a class that isn't an Activity fails in
        // asSubclass.
        for (String page : new String[] {"Radio252342", "Radio252346", "Radio252352", "Radio252355", "Radio252359", "Radio252360", "Radio252381", "Radio252397", "Radio252421", "Radio252426", "Radio252427", "Radio252428", "Radio252438"}) {
            pages.add(new Object[] {page});
        }
        return pages;
    }

    private final String page;
    private final RadioServer server = new RadioServer();
    private ActivityController<? extends Activity> controller;

    public PausedTimeBlinkTest(String page) {
        this.page = page;
    }

    @After
    public void tearDown() {
        // The controller stays null when the test throws before setup() returns, for example when
        // the class lookup fails. In that case only the server is stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The time view's visibility at four ticks of 500 ms. */
    static List<Integer> timeVisibility(ServiceHost host, View time) {
        List<Integer> seen = new ArrayList<>();
        // Returns one entry per sample, in order. The paused check only needs both VISIBLE and
        // INVISIBLE somewhere in the list, while the playing check needs all four entries to be
        // VISIBLE.
        for (int i = 0; i < 4; i++) {
            host.run(500);
            seen.add(time.getVisibility());
        }
        return seen;
    }

    @Test
    public void theTimeBlinksWhilePausedAndHoldsWhilePlaying() throws Exception {
        server.start();
        RadioHost.registerStation();
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        // The class name is built from this test's own package plus the parameter, for example
        // "com.mivorio.dev542436.app514676.Radio252342".
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class)).setup();
        host.run();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView is measured and laid out at 320 by 2000 by hand so that it binds view
        // holders. Without a layout pass, findViewHolderForAdapterPosition(0) returns null and the
        // click throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(300);
        View time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.pause).performClick();
        host.run();
        List<Integer> paused = timeVisibility(host, time);
        // Passing the sampled list as the message shows the actual visibility sequence when the
        // check fails.
        assertTrue(paused.toString(), paused.contains(View.VISIBLE) && paused.contains(View.INVISIBLE));

        activity.findViewById(R.id.play).performClick();
        host.run(300);
        // The state is checked before sampling, so a failure to resume is reported as that rather
        // than as a visibility mismatch.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), timeVisibility(host, time));
    }
}
