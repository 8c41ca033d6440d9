/*
 * Runs each of three pageless playlist-manager IntentServices directly. setUp starts a RadioServer
 * and registers a receiver for the manager's five broadcasts, keeping only each action's suffix.
 * The test first gives the manager an empty current playlist. It then sends EXPAND with resource
 * ids of another page's track arrays and a filename, followed by the manager's own LOAD intent for
 * that file. The Manager adapter hides how each class names its static methods, so one test body
 * serves all three.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import radioserver.RadioServer;

/**
 * The managers of 252344, 252366 and 252414 have no page: each runs as a service on its own. EXPAND turns the
 * track arrays (the stand-in server's playlist included) into a playlist, saves it, and a later LOAD reads it back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagelessPlaylistManagersTest {
    /**
     * Every extra key is this prefix followed by the key name, for example FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";

    /** One manager's static members, which each manager names its own way. */
    interface Manager {
        void setPlaylist(Playlist playlist);

        Playlist getPlaylist();

        PlaylistStatus status(ContextWrapper context);

        Intent loadIntent(Context context, String filename);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
            {"252344", Radio252344_PlaylistManager.class, "radio_playlist_5", "252338", new Manager() {
                public void setPlaylist(Playlist p) { Radio252344_PlaylistManager.setCurrentPlaylist(p); }
                public Playlist getPlaylist() { return Radio252344_PlaylistManager.getCurrentPlaylist(); }
                public PlaylistStatus status(ContextWrapper c) { return Radio252344_PlaylistManager.readStatus(c); }
                public Intent loadIntent(Context c, String f) { return Radio252344_PlaylistManager.createLoadIntent(c, f); }
            }},
            {"252366", Radio252366_PlaylistManager.class, "radio_playlist_26", "252362", new Manager() {
                public void setPlaylist(Playlist p) { Radio252366_PlaylistManager.setCurrentPlaylist(p); }
                public Playlist getPlaylist() { return Radio252366_PlaylistManager.getCurrentPlaylist(); }
                public PlaylistStatus status(ContextWrapper c) { return Radio252366_PlaylistManager.getStatus(c); }
                public Intent loadIntent(Context c, String f) { return Radio252366_PlaylistManager.createLoadIntent(c, f); }
            }},
            {"252414", Radio252414_PlaylistManager.class, "radio_playlist_60", "252389", new Manager() {
                public void setPlaylist(Playlist p) { Radio252414_PlaylistManager.setCurrentPlaylist(p); }
                public Playlist getPlaylist() { return Radio252414_PlaylistManager.getCurrentPlaylist(); }
                public PlaylistStatus status(ContextWrapper c) { return Radio252414_PlaylistManager.readStatus(c); }
                public Intent loadIntent(Context c, String f) { return Radio252414_PlaylistManager.createLoadIntent(c, f); }
            }},
        });
    }

    private final String id;
    private final Class<? extends IntentService> service;
    private final String folder;
    private final String arraysOf;
    private final Manager manager;
    /**
     * All of a manager's actions and broadcasts start with this prefix built from its id; EXPAND,
     * for instance, is the prefix plus action.EXPAND.
     */
    private final String prefix;
    private final RadioServer server = new RadioServer();
    /**
     * Broadcast suffixes in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    public PagelessPlaylistManagersTest(String id, Class<? extends IntentService> service, String folder, String arraysOf, Manager manager) {
        this.id = id;
        this.service = service;
        this.folder = folder;
        this.arraysOf = arraysOf;
        this.manager = manager;
        this.prefix = "com.mivorio.dev542436.app514676.Radio" + id + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Stripping the prefix and broadcast. leaves only names such as PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IntentService run(Intent intent) {
        // The controller runs only onCreate. onHandleIntent is protected, so it is called by
        // reflection on the test thread, and the work is done by the time it returns.
        IntentService running = Robolectric.buildIntentService(service, intent).create().get();
        ReflectionHelpers.callInstanceMethod(running, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Draining the main looper afterwards delivers the broadcasts posted during the work
        // before anything is asserted.
        ShadowLooper.idleMainLooper();
        return running;
    }

    private int array(String name) {
        // Ids are looked up by name, Radio plus arraysOf plus _track_ plus the kind. For the first
        // manager, files becomes Radio252338_track_files. A name that isn't found gives 0.
        return context.getResources().getIdentifier("Radio" + arraysOf + "_track_" + name, "array", context.getPackageName());
    }

    @Test
    public void expandsSavesAndLoadsItsPlaylist() {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        // The owner and name tie the empty playlist to this manager's page and folder, for example
        // Radio252344/radio_playlist_5.
        empty.ownerClassName = "com.mivorio.dev542436.app514676.Radio" + id;
        empty.name = "Radio" + id + "/" + folder;
        manager.setPlaylist(empty.build());

        String filename = "Radio" + id + "_playlist.json";
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, service);
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", filename);
        // Saving after expanding is what leads to the SAVED status and the PLAYLIST_SAVED
        // broadcast.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        IntentService running = run(expand);
        // The running service serves as the ContextWrapper the status is read from.
        assertEquals(PlaylistStatus.SAVED, manager.status(running));
        Playlist expanded = manager.getPlaylist();
        // live stream, file, and at least one entry of the server's .pls
        assertTrue(expanded.size() >= 3);
        // The live stream must stay first after expansion.
        assertEquals(AudioItem.Type.LIVE, expanded.getItem(0).type);

        Intent load = manager.loadIntent(context, filename);
        // 86,400,000 ms is 24 hours, so the file saved moments earlier is young enough to load as
        // FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86_400_000L);
        running = run(load);
        assertEquals(PlaylistStatus.FRESH, manager.status(running));
        // Loading gives back exactly as many items as were expanded.
        assertEquals(expanded.size(), manager.getPlaylist().size());
        // EXPAND broadcasts expanded and then saved, and LOAD broadcasts loaded. Neither sends an
        // error or not-loaded broadcast.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
    }
}
