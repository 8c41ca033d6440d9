package com.mivorio.dev542436.app514676;

/**
 * Passes stream statistics loaded for an audio item on to its
 * {@link Radio252379} activity.
 */
final class TrackStatsCallback implements StreamStatsLoader.DownloadListener2
{

    final Radio252379 owner;
    final AudioItem item;


    TrackStatsCallback(Radio252379 owner,
                       AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(StreamStats stats) {
        owner.trackStats(item, stats);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only codes -3 and -1 keep the response text on the activity. Any other code is ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

}
