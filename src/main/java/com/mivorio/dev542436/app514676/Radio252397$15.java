/*
 * Listener that passes fetched stream stats for one audio item to its owner, and records the error
 * message for two error kinds.
 */
package com.mivorio.dev542436.app514676;

final class Radio252397$15 implements StreamStatsDownloader.DownloadListener2 {
    final Radio252397 owner;
    final AudioItem item;

    Radio252397$15(Radio252397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String msg, int kind) {
        // Other kinds are ignored, and lastBadHtml keeps only the latest matching message.
        if (kind == -3 || kind == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
