/*
 * Listens to a stream-info download for one AudioItem. Stream stats are shown as that item's track
 * info, and the HTML of a download reporting status -3 or -1 is kept in the radio's lastHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252360$15 implements StreamInfoTask2.DownloadListener2 {

    final Radio252360 radio;
    final AudioItem item;

    Radio252360$15(Radio252360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        Radio252360.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        if (status == -3 || status == -1) {
            radio.lastHtml = html;
        }
    }
}
