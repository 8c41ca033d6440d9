/*
 * Builds HomeActivity, lays out its home list and clicks rows to check what each entry starts. A
 * row is found by the position of a class name in the activity_000_classes array, so that array's
 * order must match the adapter's positions. openFromHome clicks a row, builds the page from the
 * intent the click started and runs the ServiceHost. The two radio tests reach their pages this
 * way while a RadioServer runs. They stop the server in a finally block, so a failed assertion
 * still frees it.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The one-element array hands the built activity back to the caller together with the list.
     */
    private RecyclerView startHome(HomeActivity[] home) {
        home[0] = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = home[0].findViewById(R.id.home_list);
        list.measure(0, 0);
        // The very tall layout makes the RecyclerView bind every row, so
        // findViewHolderForAdapterPosition finds any position; a short layout would leave later
        // rows without a holder.
        list.layout(0, 0, 320, 100000);
        return list;
    }

    /**
     * Matches full class names; a class that isn't listed fails the test with its name.
     */
    private int indexOf(String[] names, Class<?> cls) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getName() + " not listed");
    }

    @Test
    public void listsEveryEntryAndOpensTheWebPage() {
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = startHome(home);
        String[] names = home[0].getResources().getStringArray(R.array.activity_000_classes);
        // There is one row for each listed class.
        assertEquals(names.length, list.getAdapter().getItemCount());

        int web = indexOf(names, Custompage806862.class);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(web);
        assertEquals(home[0].getString(R.string.Custompage806862_activity_title),
                ((TextView) row.itemView.findViewById(R.id.home_title)).getText().toString());
        // Clicking the row starts the activity it lists.
        row.itemView.performClick();
        Intent started = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(Custompage806862.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void storeEntryStartsTheMarketIntent() {
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = startHome(home);
        String[] names = home[0].getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(indexOf(names, Market234955.class));
        assertEquals(home[0].getString(R.string.Market234955_activity_title),
                ((TextView) row.itemView.findViewById(R.id.home_title)).getText().toString());
        row.itemView.performClick();
        Intent started = shadowOf(home[0]).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The store entry starts VIEW with a market URI built from its sublink string.
        assertEquals(Uri.parse("market://" + home[0].getString(R.string.Market234955_sublink)), started.getData());
    }

    private ActivityController<? extends Activity> openFromHome(Class<? extends Activity> page, ServiceHost host) {
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = startHome(home);
        String[] names = home[0].getResources().getStringArray(R.array.activity_000_classes);
        list.findViewHolderForAdapterPosition(indexOf(names, page)).itemView.performClick();
        ActivityController<? extends Activity> opened =
                Robolectric.buildActivity(page, shadowOf(home[0]).getNextStartedActivity()).setup();
        host.run();
        return opened;
    }

    @Test
    public void radio252352sShuffleAndRepeatIndicatorsCycleAndARefreshKeepsTheModes() throws Exception {
        RadioServer server = new RadioServer();
        server.start();
        try {
            ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
            ActivityController<? extends Activity> page = openFromHome(Radio252352.class, host);
            List<String> toasts = new ArrayList<>();
            // Shuffle is clicked twice and repeat four times; the latest toast is recorded after
            // each click.
            for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle,
                    R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
                page.get().findViewById(id).performClick();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            // Repeat cycles through current song, all songs and off, then wraps. Four clicks
            // therefore end on the current song, and two shuffle clicks end with shuffle off.
            assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Repeating the current song",
                    "Repeating all songs", "Repeat is off", "Repeating the current song"), toasts);
            // the chosen modes stay with the list that a refresh expands again
            shadowOf(page.get()).clickMenuItem(R.id.refresh);
            host.run();
            // After the refresh the service still has shuffle off, which is SEQUENTIAL, and repeat
            // on ONE_TRACK.
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
            page.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    @Test
    public void radio252402ListsItsRowsWhileThePlayerHoldsAnotherPagesPlaylist() throws Exception {
        RadioServer server = new RadioServer();
        server.start();
        try {
            RadioHost.registerStation();
            ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
            // Radio252401 is opened and its first row played, so the service now holds that page's
            // playlist.
            ActivityController<? extends Activity> other = openFromHome(Radio252401.class, host);
            RecyclerView otherRows = other.get().findViewById(R.id.recycler);
            // Exact specs of 320 by 2000 give the list a real size, so row 0 gets a view holder to
            // click.
            otherRows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            otherRows.layout(0, 0, 320, 2000);
            otherRows.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run(300);
            // Playback is stopped and the page destroyed, but the service keeps the playlist it
            // was given.
            other.get().findViewById(R.id.stop).performClick();
            host.run();
            other.pause().stop().destroy();
            // This is the object the later visits must leave in place.
            Playlist held = host.audioService.getPlaylist();

            // the first visit expands the playlist entry, the second loads the saved Radio252402_playlist.json
            for (int visit = 0; visit < 2; visit++) {
                ActivityController<? extends Activity> page = openFromHome(Radio252402.class, host);
                RecyclerView rows = page.get().findViewById(R.id.recycler);
                assertTrue(rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
                // assertSame checks the very same object, not an equal one, so listing
                // Radio252402's rows must not swap the service's playlist.
                assertSame(held, host.audioService.getPlaylist());
                page.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }
}
