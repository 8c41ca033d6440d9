/*
 * Builds each of three radio pages while a RadioServer runs, then stops the server and asks for
 * track info on row 0 twice. askTrackInfo polls until a toast or a showing dialog with a title
 * appears, giving up after 100 rounds of 50 ms. It returns the latest dialog, which may be null.
 * The first ask must end with the error toast and no dialog. The second ask must show the page's
 * first track title and no stats.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

import radioserver.RadioServer;

/**
 * Pages 252440, 252453 and 252412 hold their own track-info callback classes (nested StreamInfoCallback and the
 * runnables): with the stand-in server down, track info of the live stream says so, and the stream's URL
 * is remembered as bad, so asking again shows the track without asking the server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NamedTrackInfoCallbacksTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[] {Radio252440.class}, new Object[] {Radio252453.class}, new Object[] {Radio252412.class});
    }

    private final Class<? extends Activity> page;
    private final RadioServer server = new RadioServer();
    private ActivityController<? extends Activity> controller;

    public NamedTrackInfoCallbacksTest(Class<? extends Activity> page) {
        this.page = page;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Dialog askTrackInfo(Activity activity) throws InterruptedException {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // The loop stops early once a toast or a titled dialog shows; results from another thread
        // reach the UI only when the main looper is idled.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null && !infoShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void anUnreachableServerIsToldAndRemembered() throws Exception {
        server.start();
        RadioHost.registerStation();
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(page).setup();
        host.run();
        Activity activity = controller.get();
        // The server goes down only after the page and its service are set up, so only the
        // track-info request finds it gone.
        server.stop();

        askTrackInfo(activity);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The error toast must come instead of the dialog, not alongside it.
        assertTrue(!infoShown());

        // Clearing toasts lets the second ask tell a new toast apart from the first one.
        ShadowToast.reset();
        Dialog info = askTrackInfo(activity);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        String live = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                page.getSimpleName() + "_track_titles", "array", activity.getPackageName()))[0];
        assertEquals(live, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        TextView stats = info.findViewById(R.id.shoutcast_text);
        // The stats view may be absent from the layout or empty; either passes.
        assertTrue(stats == null || stats.getText().length() == 0);
    }
}
