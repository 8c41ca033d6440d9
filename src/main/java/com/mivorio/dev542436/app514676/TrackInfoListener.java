package com.mivorio.dev542436.app514676;

/**
 * Receives the result of AssetInfoTask or StreamInfoTask, once per run, on the UI thread.
 */
public interface TrackInfoListener {

    /**
     * @param info the file's tags ("" for a missing tag), or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
