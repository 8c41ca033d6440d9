/*
 * Listener for one AudioItem's stream-info request. It passes the stats to Radio252427.access$3100
 * together with the item, and keeps the HTML from some errors on its owner.
 */
package com.mivorio.dev542436.app514676;

final class Radio252427$15 implements StreamInfoTask2.DownloadListener2 {
    final Radio252427 owner;
    final AudioItem item;

    Radio252427$15(Radio252427 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamStats streamStats) {
        Radio252427.access$3100(this.owner, this.item, streamStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; every other error code is ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
