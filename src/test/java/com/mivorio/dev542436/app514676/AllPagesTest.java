/*
 * A parameterised Robolectric test that runs once for each radio page class listed in the home
 * resource file. Each run starts a local radio server, registers a station, and uses a ServiceHost
 * to run the services the app starts. A click in the home list must launch the page, and the page
 * is then built from that launch intent. The checks follow in order: tracks listed, playlist
 * expansion delivered and saved, playback started and paused through the host's audio service, and
 * a track info dialog showing online status. The After method shuts down the activity and the
 * server even when the test fails.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import radioserver.RadioServer;

/**
 * Every radio page of the home list (R.array.activity_000_classes, read from res/values/home.xml when the
 * tests run): opened from the home screen, its tracks listed (the playlist entry expanded by the page's
 * PlaylistManager and saved), the live stream played and paused, and its track info shown.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllPagesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root, or the file read fails before any run is created.
        String home = new String(Files.readAllBytes(new File("src/main/res/values/home.xml").toPath()), StandardCharsets.UTF_8);
        List<Object[]> pages = new ArrayList<>();
        // Only items naming a class in this package called Radio followed by digits become runs.
        // The captured group is the simple name, for example Radio12, and it also serves as the
        // run's display name.
        Matcher m = Pattern.compile("<item>com\\.mivorio\\.dev542436\\.app514676\\.(Radio\\d+)</item>").matcher(home);
        while (m.find()) {
            pages.add(new Object[] {m.group(1)});
        }
        return pages;
    }

    private final String page;
    /**
     * Each parameter gets a new test instance, so each run gets its own server.
     */
    private final RadioServer server = new RadioServer();
    private ActivityController<? extends Activity> controller;

    public AllPagesTest(String page) {
        this.page = page;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, and only when setup got far enough
            // to build the page.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void opensFromHomeListsItsTracksPlaysAndPauses() throws Exception {
        server.start();
        RadioHost.registerStation();
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        // This fully qualified name must match both an entry in the home class array and the
        // component of the intent the home screen starts.
        String className = getClass().getPackage().getName() + "." + page;

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView homeList = homeActivity.findViewById(R.id.home_list);
        homeList.measure(0, 0);
        // A very tall layout gives every row a view holder. Otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen and the click below
        // would fail.
        homeList.layout(0, 0, 320, 100000);
        String[] names = homeActivity.getResources().getStringArray(R.array.activity_000_classes);
        homeList.findViewHolderForAdapterPosition(java.util.Arrays.asList(names).indexOf(className)).itemView.performClick();
        Intent started = shadowOf(homeActivity).getNextStartedActivity();
        assertEquals(className, started.getComponent().getClassName());

        // The page is built from the intent the home screen actually started, so any extras it set
        // reach the page.
        controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), started).setup();
        // Runs the services the page started while setting up, including the playlist expansion
        // that the checks below depend on.
        host.run();
        Activity activity = controller.get();

        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        // the page's own tracks, and its playlist entry expanded into the stand-in's two files
        String pkg = activity.getPackageName();
        // Resource names are built from the page name, for example Radio12_track_types.
        // getIdentifier returns 0 for a missing array, and getStringArray(0) then throws, which
        // fails the run.
        String[] types = activity.getResources().getStringArray(activity.getResources().getIdentifier(page + "_track_types", "array", pkg));
        String[] ownTitles = activity.getResources().getStringArray(activity.getResources().getIdentifier(page + "_track_titles", "array", pkg));
        for (int i = 0; i < types.length; i++) {
            // Entries of type playlist are skipped because the list shows their expanded tracks
            // instead of the entry's own title.
            assertTrue(titles.toString(), types[i].equals("playlist") || titles.contains(ownTitles[i]));
        }
        assertTrue(titles.toString(), titles.contains("Morning show") && titles.contains("Evening show"));
        // The expand action and the preferences file name both start with this per-page
        // PlaylistManager prefix.
        String prefix = "com.mivorio.dev542436.app514676." + page + ".PlaylistManager";
        assertTrue(host.delivered.toString(), host.delivered.contains(prefix + ".action.EXPAND"));
        assertEquals("SAVED", activity.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null));
        assertTrue(activity.getFileStreamPath(page + "_playlist.json").exists());

        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Starts the first row, then lets the host run so the audio service can reach Playing
        // before the state is checked.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(300);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());

        // row context menu "track info" (group 6) on the live stream: the dialog shows the stand-in's 7.html stats
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        TextView stats = null;
        // Polls up to 100 times at 50 ms, about five seconds, because the stats text arrives
        // asynchronously. Idling the main looper lets posted results fill the dialog.
        for (int i = 0; i < 100 && (stats == null || stats.getText().length() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            stats = dialog == null ? null : (TextView) dialog.findViewById(R.id.shoutcast_text);
        }
        // The failure message shows the dialog text, or null, so a failed run reports what was
        // actually displayed.
        assertTrue(String.valueOf(stats == null ? null : stats.getText()),
                stats != null && stats.getText().toString().startsWith(activity.getString(R.string.metadata_status_online)));
    }
}
