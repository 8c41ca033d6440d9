/*
 * Stream-stats callback for one AudioItem: on success it passes the item and stats to access$3100
 * on the owner; on failure it keeps the HTML in owner.lastBadHtml only for error codes -3 and -1,
 * and ignores other codes.
 */
package com.mivorio.dev542436.app514676;

final class Radio252350$15 implements StreamStatsFetcher.DownloadListener2 {
    final Radio252350 owner;
    final AudioItem item;

    Radio252350$15(Radio252350 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamStats) {
        Radio252350.access$3100(owner, item, streamStats);
    }

    @Override
    public final void onLoadFailed(String html, int error) {
        if (error == -3 || error == -1)
            owner.lastBadHtml = html;
    }
}
