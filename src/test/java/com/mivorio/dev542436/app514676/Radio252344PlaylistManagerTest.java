package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * Radio252344's manager has no page: it runs as a service on its own. EXPAND turns the track arrays
 * (the stand-in server's playlist included) into a playlist, saves it, and a later LOAD reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252344PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252344.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    private final RadioServer server = new RadioServer();
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Radio252344_PlaylistManager run(Intent intent) {
        Radio252344_PlaylistManager manager = Robolectric.buildIntentService(Radio252344_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void expandsSavesAndLoadsItsPlaylist() {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        empty.ownerClassName = "com.mivorio.dev542436.app514676.Radio252344";
        empty.name = "Radio252344/radio_playlist_5";
        Radio252344_PlaylistManager.setCurrentPlaylist(empty.build());

        Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Radio252344_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio252338_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio252338_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio252338_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio252338_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Radio252344_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Radio252344_PlaylistManager manager = run(expand);
        assertEquals(PlaylistStatus.SAVED, Radio252344_PlaylistManager.readStatus(manager));
        Playlist expanded = Radio252344_PlaylistManager.getCurrentPlaylist();
        // live stream, file, and at least one entry of the server's .pls
        assertTrue(expanded.size() >= 3);
        assertEquals(AudioItem.Type.LIVE, expanded.getItem(0).type);

        Intent load = Radio252344_PlaylistManager.createLoadIntent(context, "Radio252344_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86_400_000L);
        manager = run(load);
        assertEquals(PlaylistStatus.FRESH, Radio252344_PlaylistManager.readStatus(manager));
        assertEquals(expanded.size(), Radio252344_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
    }
}
