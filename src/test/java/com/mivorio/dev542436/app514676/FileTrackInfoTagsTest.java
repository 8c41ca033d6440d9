/*
 * Opens each listed page by class name, runs its service and asks for track info on rows 0 and 1
 * through the context menu. The test then reads the views of the dialog that appears. Each
 * parameter is a suffix appended to Radio252 and loaded by reflection from the test's own package.
 * trackInfo polls until a showing dialog has a non-empty title. shown treats a hidden view as
 * empty text, so a hidden stats view and a blank one both count as no stats.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import radioserver.RadioServer;

/**
 * Track info of a page's file row (row 1) after that of its live stream (row 0): the dialog shows the
 * file's tags and no stream stats (pages whose file info dropped the tags, 432, whose file info kept
 * the stream's stats, and 381 388 394 408, whose callbacks were built in from their loose files).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTrackInfoTagsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        List<Object[]> pages = new ArrayList<>();
        // Each space-separated suffix becomes one parameter set and, through the {0} pattern, also
        // names the test.
        for (String page : ("340 342 343 345 346 348 353 356 357 358 359 361 364 368 369 371 373 374 375 376 379 382 421 423 425 426 427 428 432 433 438 442 444 446 450 451 454 456 457 458 381 388 394 408").split(" ")) {
            pages.add(new Object[] {"Radio252" + page});
        }
        return pages;
    }

    private final String page;
    private final RadioServer server = new RadioServer();
    private ActivityController<? extends Activity> controller;

    public FileTrackInfoTagsTest(String page) {
        this.page = page;
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before building the activity; the server is
        // stopped either way.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private Dialog trackInfo(Activity activity, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        // The item's id carries the row and its group id is set to 6 before it goes to the
        // activity's context-item handler.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Track info can arrive from another thread, so each round sleeps real time and then
        // drains the main looper. The loop gives up after 200 rounds of 50 ms, about 10 s.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.title_text);
            // A dialog can show before its text is filled in; requiring a non-empty title avoids
            // reading it too early.
            if (title != null && dialog.isShowing() && title.getText().length() > 0) {
                return dialog;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE counts as empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aFilesTrackInfoShowsItsTagsAndNoStreamStats() throws Exception {
        server.start();
        RadioHost.registerStation();
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        // The class is looked up by name in this test's package; setup runs create, start and
        // resume.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + page)
                .asSubclass(Activity.class)).setup();
        // The host runs after setup, so work the page handed to its service is done before the
        // menu is used.
        host.run();
        Activity activity = controller.get();

        Dialog live = trackInfo(activity, 0);
        // Row 0, the live stream, shows a status that starts with the online metadata text.
        assertTrue(shown(live, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // Dismissing it stops the next poll from returning this dialog as the latest one.
        live.dismiss();

        Dialog file = trackInfo(activity, 1);
        assertEquals("Mivorio Radio", shown(file, R.id.artist_text));
        // The file row must show no stream stats, even right after the live row showed them.
        assertEquals("", shown(file, R.id.shoutcast_text));
    }
}
