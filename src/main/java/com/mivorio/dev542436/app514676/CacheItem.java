/*
 * A plain mutable record, read and written through AudioCacheMap and saved field by field to its
 * JSON file. States are stored by name, so renaming a constant breaks loading files saved before
 * the change.
 */
package com.mivorio.dev542436.app514676;

/**
 * One entry of an AudioCacheMap: the state of a cached URI, whether its file is on the device, the
 * file name under the cache directory and its size.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int size;

    /** A fresh entry with no file, returned where no cache exists. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
