/*
 * Forwards stream statistics for the captured AudioItem to the outer Radio252457. On errors with
 * code -3 or -1 it keeps the passed string in the outer object's lastBadHtml field, and it ignores
 * other codes.
 */
package com.mivorio.dev542436.app514676;

final class Radio252457$15
    implements StreamInfoTask2.DownloadListener2
{

    @Override
    public final void onStreamStats(StreamStats streamstats)
    {
        Radio252457.access$3100(outer, item, streamstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    Radio252457$15(Radio252457 radio252457, AudioItem audioitem)
    {
        super();
        outer = radio252457;
        item = audioitem;
    }

    final Radio252457 outer;
    final AudioItem item;
}
