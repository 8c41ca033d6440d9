/*
 * Fixed answers: the cache is always on and automatic download is always off, so changing either
 * needs a code change.
 */
package com.mivorio.dev542436.app514676;

/** The two conditions the pages' cache sync reads. The app has no settings screen for them. */
public class CacheSettings {
    /** The cache lives in storage the app can always use. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Items left QUEUED are not downloaded again on their own. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
