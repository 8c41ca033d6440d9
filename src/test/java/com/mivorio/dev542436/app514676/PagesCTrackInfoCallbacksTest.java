package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import radioserver.RadioServer;

/**
 * The track-info callbacks that pages 394, 408 and 412 call by name, built into the pages from their
 * loose files: the stand-in's stream stats, then a file's tags in a new dialog, and the message when
 * the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesCTrackInfoCallbacksTest {
    private final RadioServer server = new RadioServer();
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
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

    private Activity open(Class<? extends Activity> page) {
        controller = Robolectric.buildActivity(page).setup();
        host.run();
        return controller.get();
    }

    /** The row's context-menu entry "track info" (group 6, item id = row), then the task's result. */
    private void trackInfo(Activity page, int row) throws Exception {
        ShadowDialog.reset();
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        for (int i = 0; i < 250 && !infoShown() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.run();
    }

    private static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void page394ShowsTheStreamStats() throws Exception {
        Activity page = open(Radio252394.class);
        trackInfo(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(infoShown());
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).startsWith("Radio 252394 live"));
        assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void page408ShowsTheTagsOfAFileAfterTheStreamStats() throws Exception {
        DataSource source = DataSource.toDataSource(RadioServer.BASE_URL + "/files/morning.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Activity page = open(Radio252408.class);
        trackInfo(page, 0);
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).startsWith("Online"));
        trackInfo(page, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(infoShown());
        assertEquals("Morning show", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
    }

    @Test
    public void page412SaysSoWhenTheServerIsDown() throws Exception {
        Activity page = open(Radio252412.class);
        server.stop();
        trackInfo(page, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
