/*
 * Passes stream statistics for one AudioItem to Radio252358's showTrackInfo; on error it keeps the
 * returned text in lastFailedHtml only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev542436.app514676;

final class Radio252358$15 implements StreamInfoTask2.DownloadListener2 {
    final Radio252358 radio;
    final AudioItem item;

    Radio252358$15(Radio252358 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamStats) {
        radio.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            radio.lastFailedHtml = str;
        }
    }
}
