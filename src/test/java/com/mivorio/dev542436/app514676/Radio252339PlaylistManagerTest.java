/*
 * Checks the max-age rule of LOAD. setUp saves a one-item playlist to Radio252339_playlist.json
 * through PlaylistLoader. Each test uses age() to rewrite that file's "timestamp" and then runs a
 * LOAD through the manager by hand and reads back its PlaylistStatus. A local receiver records the
 * short names of the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The load-age rule of a PlaylistManager's LOAD: a saved playlist is used only within its max age. */
@RunWith(RobolectricTestRunner.class)
public class Radio252339PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev542436.app514676.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The prefix and "broadcast." are cut off, so only names such as "PLAYLIST_LOADED"
                // are recorded.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
        // Builds a single asset entry, "station_id.mp3", titled "Jingle" with an empty
        // description. Its owner is the page class and its name is that page's playlist.
        Playlist playlist = new Playlist.PlaylistExpander("com.mivorio.dev542436.app514676.Radio252339", "Radio252339/radio_playlist_1")
                .expand(new String[]{"station_id.mp3"}, new String[]{"Jingle"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio252339_playlist.json");
    }

    /** Rewrites the saved file as if it had been saved ageMillis ago. */
    private void age(long ageMillis) throws Exception {
        File file = context.getFileStreamPath("Radio252339_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets the timestamp to now minus the age. A negative age puts it in the future; for
        // example, -60_000 is one minute ahead.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        // The whole JSON object is written back, so every other saved key keeps its value.
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio252339_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Radio252339_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Only create() is called, so no intent is queued. onHandleIntent then runs the LOAD
        // synchronously on the test thread, and idling the main looper delivers its broadcast
        // before the status is read.
        Radio252339_PlaylistManager manager = Robolectric.buildIntentService(Radio252339_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return Radio252339_PlaylistManager.readStatus(manager);
    }

    @Test
    public void aPlaylistSavedWithinTheMaxAgeIsLoaded() throws Exception {
        // One minute under a day, checked against a one-day limit, must count as FRESH and load
        // the jingle.
        age(DAY - 60_000);
        assertEquals(PlaylistStatus.FRESH, load(DAY));
        assertEquals("Jingle", Radio252339_PlaylistManager.getPlaylist().getItem(0).title);
        assertEquals(AudioItem.Type.ASSET, Radio252339_PlaylistManager.getPlaylist().getItem(0).type);
        assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
    }

    @Test
    public void anOlderPlaylistIsStale() throws Exception {
        // One minute over the limit gives STALE, and the page is told PLAYLIST_NOT_LOADED.
        age(DAY + 60_000);
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aPlaylistDatedInTheFutureIsStale() throws Exception {
        // A timestamp one minute ahead is rejected even though its apparent age is below the
        // limit.
        age(-60_000);
        assertEquals(PlaylistStatus.STALE, load(DAY));
    }

    @Test
    public void maxAgeZeroAcceptsAnyAge() throws Exception {
        age(30 * DAY);
        // A saved file 30 days old is still FRESH when the max age is 0, so 0 turns the limit off.
        assertEquals(PlaylistStatus.FRESH, load(0));
    }

    @Test
    public void aMissingFileIsNotFound() {
        // Without the file, LOAD reports NOT_FOUND but sends the same NOT_LOADED broadcast as a
        // stale file.
        context.deleteFile("Radio252339_playlist.json");
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }
}
