/*
 * Tests the page's track info command, reached through onContextItemSelected. It starts a
 * TrackInfoTask, held in page.trackInfoTask, behind a progress dialog.
 * ShadowPausedAsyncTask.overrideExecutor holds tasks back so a test can act while a fetch is
 * pending. finish() waits for a running task and then idles the main looper so its dialog or toast
 * appears. setUp opens a connection to the stream, and tearDown disconnects it before destroying
 * the page and stopping the server.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import radioserver.RadioServer;

/** "Track info" on Radio252339's live stream, against the radio-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio252339TrackInfoTest {
    private final RadioServer server = new RadioServer();
    private ServiceHost host;
    private ActivityController<Radio252339> controller;
    private Radio252339 page;
    private HttpURLConnection listener;

    @Before
    public void setUp() throws Exception {
        server.start();
        RadioHost.registerStation();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Radio252339.class).setup();
        host.run();
        page = controller.get();
        // One listener on the stream, so the server has a song playing.
        listener = (HttpURLConnection) new URL(RadioServer.STREAM_URL).openConnection();
        InputStream in = listener.getInputStream();
        // getInputStream and one read make the request go through before any test asks for stats.
        // The connection then stays open for the whole test.
        in.read(new byte[1024]);
    }

    @After
    public void tearDown() {
        listener.disconnect();
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Selects "track info" in the context menu of row 0, the live stream (group 6, item id = position). */
    private void trackInfoOfTheLiveStream() {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        page.onContextItemSelected(item);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 15 seconds for the background work and throws TimeoutException past that.
        // Idling then runs what the task posted to the main looper.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as "", so a dialog without a stats section compares equal to the
        // empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheServersStatsAndRemembersAnUnreachableServer() throws Exception {
        // Cancelling the progress dialog while the fetch waits cancels it: no info dialog follows.
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are collected instead of run, so the fetch has not started when the progress
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        trackInfoOfTheLiveStream();
        TrackInfoTask cancelled = page.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The real executor is restored before the held runnables run. The cancelled task
        // therefore runs to its end with no dialog following, and the page clears trackInfoTask
        // and showingTrackInfo.
        ShadowPausedAsyncTask.overrideExecutor(null);
        waiting.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isCancelled());
        assertNull(page.trackInfoTask);
        assertFalse(page.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The live stream's stats come from the server's 7.html.
        trackInfoOfTheLiveStream();
        finish(page.trackInfoTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The expected text is joined with the platform line separator rather than a fixed "\n".
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Morning show", dialogText(info, R.id.title_text));
        String stats = dialogText(info, R.id.shoutcast_text);
        // The listener counts must be positive numbers without leading zeros, because the
        // connection from setUp is still open. The max listeners of 32 and the 128 kbps bitrate
        // are matched exactly.
        assertTrue(stats, stats.matches("Online" + nl + "Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)" + nl
                + "Peak listeners: [1-9]\\d*" + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps"));
        assertEquals("The station's live stream", dialogText(info, R.id.description_text));
        info.dismiss();

        // With the server down: the toast, and the URL is remembered.
        server.stop();
        trackInfoOfTheLiveStream();
        finish(page.trackInfoTask);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The failed stream URL is kept in lastBadUrl, and the next test step depends on it.
        assertEquals(RadioServer.STREAM_URL, page.lastBadUrl);

        // Asked again (the server is back): no fetch, the dialog opens without stats.
        server.start();
        trackInfoOfTheLiveStream();
        // Because the URL was remembered as bad, no task is started even though the server is
        // running again. The dialog shows only the title.
        assertNull(page.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio", dialogText(info, R.id.title_text));
        assertEquals("", dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void aPageRecreatedWhileTheBundledAssetsInfoIsFetchedListsItsRows() {
        // Row 4 is the bundled asset; its fetch is held, so the progress dialog is up when the page is saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        RoboMenuItem item = new RoboMenuItem(4);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Android saves the showing managed dialog (3, the page's progress dialog) with the page and
        // prepares it again on restore, before the playlist is loaded; Robolectric's ShadowActivity
        // keeps its dialogs to itself, so the test adds them as Android would.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        saved.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The real executor is restored once the old page is gone, so tasks of the recreated page
        // run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The page is rebuilt from the saved bundle, which includes the dialog entries added
        // above. After host.run, all five rows must still be listed.
        controller = Robolectric.buildActivity(Radio252339.class).setup(saved);
        host.run();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
    }
}
