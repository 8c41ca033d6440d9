/*
 * Implementers get the entry's key together with its new CacheItem state.
 */
package com.mivorio.dev542436.app514676;

/** Told of each state change of an AudioCacheMap entry. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
