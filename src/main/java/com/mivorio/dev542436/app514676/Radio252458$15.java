/*
 * Callback bound to one AudioItem and its Radio252458 owner: stream stats go to the owner's
 * showTrackInfo for that item, while selected error responses are stored on the owner.
 */
package com.mivorio.dev542436.app514676;

final class Radio252458$15 implements StreamStatsFetcher.DownloadListener2 {
    final Radio252458 owner;
    final AudioItem item;
    
    Radio252458$15(Radio252458 radio252458, AudioItem audioitem) {
        owner = radio252458;
        item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamStats streamstats) {
        owner.showTrackInfo(item, streamstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the responses for codes -3 and -1 are kept.
        if (i == -3 || i == -1) {
            // Overwrites any response stored earlier; any other code leaves lastBadHtml unchanged.
            owner.lastBadHtml = s;
        }
    }
}
