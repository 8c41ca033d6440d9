/*
 * Keeps one entry per audio URI (cache state, on-device flag, file name and size) in an
 * access-ordered LinkedHashMap, so the least recently used entry is always first. An insertion
 * past the capacity evicts that first entry, deletes its file under getDirectory() and tells the
 * eviction listener. save and load move the whole index to and from a JSON file, polling a
 * CancelToken as they go. setState notifies the status listener once the lock has been released.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: URI key -> CacheItem, least recently used first. Above its capacity the eldest
 * entry is dropped and its file deleted. Saved to and loaded from a JSON file in the app's files
 * dir. Every method is synchronized: savers and loaders run on worker threads.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every new entry is evicted right after insertion. Setters on EMPTY
     * therefore change only a detached item, and its lookups always find nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    EvictionListener evictionListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The access-order flag (true) makes get() move an entry to the end, so the head is the
        // entry least recently read or written.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion. For example, with capacity 2 and keys A and B
                // present, inserting C removes A and deletes A's file first.
                if (size() > capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public AudioCacheMap() {
        this(AudioCacheService.cacheSize(), null);
    }

    private void evict(String key, CacheItem item) {
        String path = pathOf(item);
        // Counts as deleted when there is no file name, when the file is already gone, or when
        // delete() succeeds. The listener gets that flag and the path, which is "" when there is
        // no file.
        boolean deleted = true;
        if (path.length() > 0) {
            File file = new File(path);
            deleted = !file.exists() || file.delete();
        }
        if (evictionListener != null) {
            evictionListener.onEvicted(key, path, deleted);
        }
    }

    /** The audio cache directory (app-specific external storage, reachable without a Context). */
    public static String getDirectory() {
        // Built from the external storage root and this class's package name, so no Context is
        // needed; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    private static String pathOf(CacheItem item) {
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    private CacheItem entry(String key) {
        // The get() lookup also refreshes the entry's recency. A new entry starts as NONE, not
        // cached, with an empty file name, and inserting it may evict the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey leaves the access order untouched, unlike the other lookups.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The entry for key, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is a fresh object, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Full path of key's cache file, "" when it has none. */
    public synchronized String getPath(String key) {
        return pathOf(items.get(key));
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** A file name for key: the SHA-1 of the key plus the extension of its last path segment. */
    public String createFileName(String key) {
        // Not synchronized, because it reads no map state.
        String hash;
        try {
            // The 160-bit digest is printed as 40 hex digits, padded on the left with zeros; the
            // int hash code is the fallback if SHA-1 is unavailable.
            hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            hash = Integer.toHexString(key.hashCode());
        }
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && name.length() - dot <= 5 && name.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            hash += name.substring(dot);
        }
        return hash;
    }

    public void setState(String key, CacheItem.CacheState state) {
        StatusListener listener;
        // The listener is read under the lock but called after the lock is released, so it can
        // call back into this map without holding up other threads.
        synchronized (this) {
            entry(key).state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public void setSizeWithState(String key, int size, CacheItem.CacheState state) {
        // The two updates take the lock separately, so another thread can see the new size before
        // the new state.
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /** Records key's file at path, which lies in the cache directory. */
    public synchronized void put(String key, String path) {
        // Only the last path segment is kept, because pathOf always joins the name to
        // getDirectory().
        entry(key).fileName = new File(path).getName();
    }

    /** Takes over other's entries; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock and applied under this lock, so the two locks
        // are never held together. Values are copied field by field into this map's own items,
        // never sharing other's objects. Each new key may evict an eldest entry.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem copy = entry(e.getKey());
                copy.state = e.getValue().state;
                copy.cached = e.getValue().cached;
                copy.fileName = e.getValue().fileName;
                copy.size = e.getValue().size;
            }
        }
    }

    /**
     * Writes the map to fileName in the app's files dir, eldest entry first. A cancelled save
     * leaves the old file as it was.
     */
    public void save(Context context, String fileName, CancelToken cancelToken) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // A cancel seen while snapshotting returns before any file is touched. Writing eldest
            // first lets load re-insert the entries in the same recency order.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("state", item.state.name())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File target = context.getFileStreamPath(fileName);
        // The JSON goes to a .tmp sibling and is renamed over the target only when complete and
        // not cancelled, so the index file is never half-written. A failed rename deletes the temp
        // file and throws.
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (cancelToken.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    /**
     * Loads fileName from the app's files dir into this map (no status events). Throws
     * FileNotFoundException when the file is absent.
     */
    public void load(Context context, String fileName, CancelToken cancelToken) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            int n;
            // Each chunk is read before the cancel check, so a cancelled load reads at most one
            // more 8192-byte buffer.
            while ((n = in.read(buffer)) >= 0 && !cancelToken.isCancelled()) {
                bytes.write(buffer, 0, n);
            }
        }
        // A cancel during reading returns without changing the map.
        if (cancelToken.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            synchronized (this) {
                // Each row overwrites or creates its key's entry in file order. A cancel part way
                // through leaves the earlier rows applied, and rows beyond the capacity evict
                // older entries and delete their files.
                for (int i = 0; i < array.length() && !cancelToken.isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = entry(o.getString("key"));
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.cached = o.getBoolean("cached");
                    item.fileName = o.getString("fileName");
                    item.size = o.getInt("size");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON, a missing field or an unknown state name (valueOf) all reach the caller as
            // IOException; rows applied earlier stay in the map.
            throw new IOException(e);
        }
    }
}
