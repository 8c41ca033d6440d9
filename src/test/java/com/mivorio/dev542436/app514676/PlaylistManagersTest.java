/*
 * Sends Radio252339_PlaylistManager EXPAND intents in the form a page sends them. setUp installs
 * an empty playlist named for that page as the manager's playlist. It also registers a local
 * receiver that collects the STATUS extra of every ERROR broadcast. One test lets EXPAND and an
 * AudioService PLAY run through ServiceHost and checks that the player takes the manager's
 * playlist. The other calls the IntentService entry points by hand so that a CANCEL arrives ahead
 * of the EXPAND.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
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

/** A page's EXPAND as its PlaylistManager (here the first page's) answers it: to AudioService and to a CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Actions and broadcasts are this page-specific prefix followed by "action." or "broadcast.".
     * Extra keys use EXTRA, which contains no page name.
     */
    private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    private final RadioServer server = new RadioServer();
    private final List<String> errors = new ArrayList<>();
    private Application context;
    private Playlist source;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        // IntentFilter matching requires every category on the incoming intent to be listed in the
        // filter. Adding the default category lets an ERROR broadcast that carries it reach the
        // receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Statuses are kept in arrival order, so a repeated report would show up as two
                // entries in the asserted list.
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // as the page's expandPlaylist: an empty playlist of the page, then EXPAND
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio252339/radio_playlist_1";
        expander.ownerClassName = "com.mivorio.dev542436.app514676.Radio252339";
        source = expander.build();
        // The PLAY test later names this playlist only by source.id, so the manager must hold it
        // before any intent is sent.
        Radio252339_PlaylistManager.setPlaylist(source);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent expandIntent() {
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Radio252339_PlaylistManager.class);
        // The track columns are passed as array resource ids rather than values. FILENAME and
        // SAVE_AFTER_EXPANDING ask the manager to write the expanded playlist to that file.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio252339_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio252339_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio252339_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio252339_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Radio252339_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void aPlayNamingTheExpandedPlaylistPlaysItsTracks() {
        RadioHost.registerStation();
        ServiceHost host = new ServiceHost(context);
        context.startService(expandIntent());
        Intent play = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", source.id);
        play.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", 0);
        context.startService(play);
        // Both intents were started in order, EXPAND before PLAY. The host run lets them and the
        // start of playback happen before the checks.
        host.run(200);
        // assertSame requires the player to hold the very object the manager reports after
        // expanding, not an equal one.
        assertSame(Radio252339_PlaylistManager.getPlaylist(), host.audioService.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnceAsCancelled() {
        Intent expand = expandIntent();
        // Only create() is called, so the EXPAND intent is not handled yet. onStartCommand with
        // flags 0 and startId 1 then hands the CANCEL to the running service, and onHandleIntent
        // handles the held EXPAND afterwards.
        Radio252339_PlaylistManager manager = Robolectric.buildIntentService(Radio252339_PlaylistManager.class, expand).create().get();
        // the CANCEL reaches the running service while its EXPAND is still queued
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio252339_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand);
        // Local broadcasts are delivered on the main looper, so it is idled before the collected
        // statuses are read.
        ShadowLooper.idleMainLooper();
        assertEquals("[CANCELLED_EXPANDING]", errors.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio252339_PlaylistManager.readStatus(manager));
    }
}
