/*
 * Exercises the Radio252339 page end to end against RadioServer and ServiceHost. setUp starts the
 * server, registers the station and opens one page. Every controller opened is kept in `opened`,
 * so tearDown destroys reopened pages too. ServiceHost records the action of each delivered
 * intent, and pmActions filters these to the page's PlaylistManager actions to check which
 * commands the page sent and in what order. Helpers read row titles from the adapter and lay out
 * the list before fetching a row view.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

/** The first radio page end to end, with the radio-server stand-in and the host's services. */
@RunWith(RobolectricTestRunner.class)
public class Radio252339Test {
    private static final String PM = "com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.action.";
    private final RadioServer server = new RadioServer();
    private final List<ActivityController<Radio252339>> opened = new ArrayList<>();
    private ServiceHost host;
    private Radio252339 page;

    @Before
    public void setUp() throws Exception {
        server.start();
        RadioHost.registerStation();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        page = open();
    }

    @After
    public void tearDown() {
        for (ActivityController<Radio252339> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private Radio252339 open() {
        ActivityController<Radio252339> controller = Robolectric.buildActivity(Radio252339.class).setup();
        opened.add(controller);
        // Lets the playlist work started during page creation finish, so the returned page already
        // lists its rows.
        host.run();
        return controller.get();
    }

    private List<String> pmActions() {
        List<String> actions = new ArrayList<>();
        // Delivery order is kept, so the assertions check a sequence such as LOAD followed by
        // EXPAND.
        for (String action : host.delivered) {
            if (action.startsWith(PM)) {
                actions.add(action);
            }
        }
        return actions;
    }

    private List<String> rowTitles(Radio252339 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles come from the adapter's items rather than from views, so rows that were never
            // laid out still count.
            titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // The list is laid out at 320 by 2000 by hand so the requested position has a bound view
        // holder. Without it, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void playLive() {
        row(0).performClick();
        // 300 ms of host time lets the service start the live stream before the caller checks
        // state.
        host.run(300);
    }

    @Test
    public void theListShowsTheExpandedTracksSavedAndLoadedAgainWithinADay() {
        // The expected titles are the page's track arrays after expansion, in order, with "Morning
        // show" appearing twice.
        assertEquals(java.util.Arrays.asList("Live radio", "Morning show", "Morning show", "Evening show", "Station jingle"),
                rowTitles(page));
        assertEquals("Live radio", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // On a first open, LOAD finds no usable file, so EXPAND follows. The expanded playlist is
        // then saved, which the status and the file both show.
        assertEquals(java.util.Arrays.asList(PM + "LOAD", PM + "EXPAND"), pmActions());
        assertEquals(PlaylistStatus.SAVED, Radio252339_PlaylistManager.readStatus(page));
        assertTrue(page.getFileStreamPath("Radio252339_playlist.json").exists());

        // The first controller is removed so tearDown doesn't destroy it twice. Clearing
        // `delivered` after the run leaves only the reopened page's actions to check.
        opened.remove(0).pause().stop().destroy();
        host.run();
        host.delivered.clear();
        Radio252339 again = open();
        // A loaded playlist is written back at once (the page saves after PLAYLIST_LOADED); no expansion.
        assertEquals(java.util.Arrays.asList(PM + "LOAD", PM + "SAVE"), pmActions());
        assertEquals(PlaylistStatus.SAVED, Radio252339_PlaylistManager.readStatus(again));
        assertEquals(rowTitles(page), rowTitles(again));
    }

    @Test
    public void refreshExpandsAgain() {
        host.delivered.clear();
        // Refresh sends EXPAND even though a playlist is already loaded, and the list keeps its
        // five rows.
        shadowOf(page).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PM + "EXPAND", host.delivered.get(0));
        assertEquals(PlaylistStatus.SAVED, Radio252339_PlaylistManager.readStatus(page));
        assertEquals(5, rowTitles(page).size());
    }

    @Test
    public void playingTheLiveStreamShowsItAndPauseBlinksTheTime() {
        playLive();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Live radio", text(R.id.track_title));
        assertEquals("\u25B6", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        page.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audioService.isPaused());
        View time = page.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four 500 ms samples while paused must include both VISIBLE and INVISIBLE.
        for (int i = 0; i < 4; i++) {
            host.run(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPausedFileResumesWhereItStoppedAfterThePageIsRecreated() {
        row(1).performClick();
        // Plays row 1 for 5300 ms before pausing, so the paused position is at least 5, as
        // asserted below.
        host.run(5300);
        page.findViewById(R.id.pause).performClick();
        host.run();
        int paused = host.audioService.getPosition();
        assertTrue(String.valueOf(paused), paused >= 5);
        ActivityController<Radio252339> controller = opened.get(0);
        // recreate() replaces the activity, so page must be read from the controller again. The
        // position lives in the service, so playback resumes at or after the paused value.
        controller.recreate();
        host.run();
        page = controller.get();
        page.findViewById(R.id.play).performClick();
        host.run(300);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertTrue(host.audioService.getPosition() >= paused);
    }

    @Test
    public void nextAndPreviousMoveTheCurrentRow() {
        playLive();
        page.findViewById(R.id.next).performClick();
        host.run(300);
        // The activated state marks the current row, and it must move on next and back on prev.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Morning show", text(R.id.track_title));
        page.findViewById(R.id.prev).performClick();
        host.run(300);
        assertTrue(row(0).isActivated());
        assertEquals("Live radio", text(R.id.track_title));
    }

    @Test
    public void stopStopsThePlayer() {
        playLive();
        page.findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        // Stopping resets the current time text to "0:00" and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsTheTrack() {
        playLive();
        shadowOf(page).clickMenuItem(R.id.share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", then the track title, a space and the stream URL.
        assertEquals("Listening to Live radio " + RadioServer.STREAM_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackWithNothingPlayingSaysSo() {
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAutoPlayTrackStoppedByTheUserDoesNotStartAgainWhenThePageIsRecreated() {
        // The AutoPlayTrack extra 1 makes the page start row 1, "Morning show", on open. The extra
        // is still in the launch intent after recreate(), yet the user's stop must hold.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Radio252339.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Radio252339> controller = Robolectric.buildActivity(Radio252339.class, launch).setup();
        opened.add(controller);
        host.run(300);
        assertEquals("Morning show", host.audioService.getCurrentItem().title);
        controller.get().findViewById(R.id.stop).performClick();
        host.run();
        controller.recreate();
        host.run(300);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void playingWhileTheServerIsDownShowsTheError() {
        server.stop();
        RadioHost.registerMedia(RadioServer.STREAM_URL);
        playLive();
        assertTrue(host.audioService.isStopped());
        // The error line begins with the track title and the connection failure. The same text is
        // also shown as the latest toast.
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Live radio: Connection refused"));
        assertEquals(text(R.id.track_title), ShadowToast.getTextOfLatestToast());
    }
}
