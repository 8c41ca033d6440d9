/*
 * Tests AudioCacheMap for three behaviours: least-recently-used eviction with file deletion,
 * saving an index and reading it back into a new map, and the exception for a missing index file.
 * The cachedFile helper makes an entry look cached. It gives the entry a generated file name, sets
 * its flag, and creates an empty file at the resulting path.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File cachedFile(AudioCacheMap map, String key) throws Exception {
        // The name must be set before getPath can give the file location used just below.
        map.setFileName(key, map.createFileName(key));
        map.setFlag(key, true);
        File file = new File(map.getPath(key));
        file.getParentFile().mkdirs();
        // createNewFile is asserted true, so a file left over at that path fails the setup instead
        // of passing unnoticed.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void theLeastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        final List<String> evicted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        File a = cachedFile(map, "http://host/a.mp3");
        File b = cachedFile(map, "http://host/b.mp3");
        // Reading a makes b the least recently used entry, so adding c as the third entry evicts b
        // and not a.
        map.getItem("http://host/a.mp3");

        File c = cachedFile(map, "http://host/c.mp3");

        assertEquals(1, evicted.size());
        assertEquals("http://host/b.mp3 true", evicted.get(0));
        assertFalse(b.exists());
        assertFalse(map.hasEntry("http://host/b.mp3"));
        assertTrue(a.exists() && c.exists() && map.isCached("http://host/a.mp3"));
    }

    @Test
    public void theSavedIndexLoadsBackAndACancelledSaveKeepsTheOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName("http://host/a.mp3", "a.mp3");
        map.setFlag("http://host/a.mp3", true);
        map.setSizeWithState("http://host/a.mp3", 42, CacheItem.CacheState.DOWNLOADED);
        map.setState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        // The first save writes a with its file name, flag, size and state, and b with only a
        // state.
        map.save(context, "index.dat", new CancelSignal());

        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        map.setState("http://host/c.mp3", CacheItem.CacheState.QUEUED);
        // This save is cancelled before it starts, so the file from the first save must survive,
        // and c must be absent after loading.
        map.save(context, "index.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "index.dat", new CancelSignal());
        CacheItem a = loaded.getItem("http://host/a.mp3");
        assertTrue(a.cached);
        assertEquals(42, a.size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        // The loaded path is expected to be the cache directory joined with the file name that was
        // saved.
        assertEquals(AudioCacheMap.getDirectory() + "/a.mp3", loaded.getPath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://host/b.mp3"));
        assertFalse(loaded.hasEntry("http://host/c.mp3"));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingIndexThrowsFileNotFound() throws Exception {
        // Loading a file that was never saved is expected to throw FileNotFoundException, not to
        // leave an empty map.
        new AudioCacheMap().load(context, "absent.dat", new CancelSignal());
    }
}
