/*
 * Receives the stream stats download result for one AudioItem on behalf of a Radio252369. Loaded
 * stats are passed with the item to Radio252369.access$3100, and error codes -3 and -1 record the
 * failing string in outer.lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252369$15 implements StreamStatsDownloader.DownloadListener2
{
    final Radio252369 outer;
    final AudioItem item;

    Radio252369$15(Radio252369 radio252369, AudioItem audioitem)
    {
        super();
        this.outer = radio252369;
        this.item = audioitem;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamstats)
    {
        Radio252369.access$3100(outer, item, streamstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        switch (i)
        {
            default:
                break;

            case -3:
            case -1:
                outer.lastBadUrl = s;
                return;
        }
    }
}
