/*
 * Checks Playlist.PlaylistExpander against the RadioServer that is started before each test. An
 * entry pointing at a .pls or .m3u URL must be fetched and replaced by that list's tracks.
 * parsePlaylist is also checked directly on an m3u string. Once the server is stopped, the whole
 * expansion must yield null.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    private final RadioServer server = new RadioServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Playlist expand(String url) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Radio/radio_playlist_9");
        // The four arrays are parallel columns of URLs, titles, descriptions and types, one entry
        // per index. Entry 0 is the live stream. Entry 1 is the playlist URL, and its type string
        // " Playlist " has surrounding spaces and mixed case.
        return expander.expand(new String[]{RadioServer.STREAM_URL, url}, new String[]{"Live", "Shows"},
                new String[]{"live", "the shows"}, new String[]{"live", " Playlist "}).build();
    }

    private void assertShows(Playlist playlist) {
        // Three items means the live entry plus the two tracks from the fetched list. The playlist
        // entry itself is not kept, and its description "the shows" appears on the expanded track
        // at index 2.
        assertEquals(3, playlist.size());
        assertEquals(AudioItem.Type.LIVE, playlist.getItem(0).type);
        assertEquals("Morning show", playlist.getItem(1).title);
        assertEquals(RadioServer.BASE_URL + "/files/morning.mp3", playlist.getItem(1).uri);
        assertEquals("Evening show", playlist.getItem(2).title);
        assertEquals(AudioItem.Type.FILE, playlist.getItem(2).type);
        assertEquals("the shows", playlist.getItem(2).description);
        assertEquals("owner", playlist.id);
        assertEquals("Radio/radio_playlist_9", playlist.folder);
    }

    @Test
    public void aPlsEntryIsReplacedByItsTracks() {
        assertShows(expand(RadioServer.BASE_URL + "/playlist.pls"));
    }

    @Test
    public void anM3uEntryIsReplacedByItsTracks() {
        assertShows(expand(RadioServer.BASE_URL + "/playlist.m3u"));
    }

    @Test
    public void m3uWithoutExtinfTakesRelativeUrlsAndFileNames() throws Exception {
        java.util.List<AudioItem> items = Playlist.PlaylistExpander.parsePlaylist("http://host/lists/a.m3u",
                "#EXTM3U\n\nshows/one.mp3\n#EXTINF:-1,Two\nhttp://other/two.mp3\n", "d");
        assertEquals("http://host/lists/shows/one.mp3", items.get(0).uri);
        assertEquals("one.mp3", items.get(0).title);
        assertEquals("Two", items.get(1).title);
    }

    @Test
    public void anUnreachablePlaylistFailsTheExpansion() {
        // With the server stopped the fetch fails. The expected result is null, not a playlist
        // that simply lacks the unreachable entry.
        server.stop();
        assertNull(expand(RadioServer.BASE_URL + "/playlist.pls"));
    }
}
