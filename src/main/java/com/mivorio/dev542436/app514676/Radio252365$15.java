/*
 * Receives the outcome of resolving a stream for one AudioItem on behalf of a Radio252365
 * instance. A resolved result goes to Radio252365.showTrackInfo, and error text is kept in
 * lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252365$15 implements StreamResolver.DownloadListener2 {
    final Radio252365 this$0;
    final AudioItem item;

    Radio252365$15(final Radio252365 radio13252365, final AudioItem audioItem) {
        this$0 = radio13252365;
        item = audioItem;
    }

    @Override
    public final void onResolved(final StreamStats streamStatsArg) {
        Radio252365.showTrackInfo(this$0, item, streamStatsArg);
    }

    @Override
    public final void onError(final java.lang.String s, final int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
