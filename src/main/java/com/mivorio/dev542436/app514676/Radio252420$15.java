/*
 * Listener bound to one audio item that passes stream statistics to the owning Radio252420 and
 * records the URL whenever a result arrives with code -3 or -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252420$15 implements StreamInfoTask2.DownloadListener2 {
    final Radio252420 owner;
    final AudioItem item;

    Radio252420$15(Radio252420 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        owner.showStreamStats(item, stats);
    }

    @Override
    public final void onResult(String url, int resultCode) {
        if ((resultCode == -3) || (resultCode == -1))
            owner.lastFailedUrl = url;
    }
}
