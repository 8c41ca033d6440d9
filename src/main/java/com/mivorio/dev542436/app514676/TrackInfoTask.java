package com.mivorio.dev542436.app514676;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info tasks (StreamInfoTask2, AssetInfoTask, StreamInfoTask). A page keeps the
 * running task in a field of this type so it can cancel(true) it; a cancelled task calls back nothing.
 * Its parameter is Object, so execute works on this type too: execute(uri), execute(new String[]{uri}),
 * execute(assetFileDescriptor).
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * The title, artist, album and year (else date) tags of the retriever's data source; "" for a
     * missing tag.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.length() == 0) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new TrackInfo(
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(year));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
