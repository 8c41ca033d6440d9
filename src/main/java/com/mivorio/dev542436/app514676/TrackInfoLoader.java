/*
 * Key-based access to cache entries. It reads an item, its cached flag, path, file name or
 * existence by key, and writes state, size, both together, or the flag.
 */
package com.mivorio.dev542436.app514676;

/** The cache queries and updates AudioCacheService offers its clients. */
public interface TrackInfoLoader {
    CacheItem getItem(String key);

    void setState(String key, CacheItem.CacheState state);

    void setSize(String key, int size);

    void setSizeWithState(String key, int size, CacheItem.CacheState state);

    void setFlag(String key, boolean flag);

    boolean isCached(String key);

    String getPath(String key);

    boolean hasEntry(String key);

    String getFileName(String key);
}
