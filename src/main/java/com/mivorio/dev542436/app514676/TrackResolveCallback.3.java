/*
 * Resolution callback for one AudioItem on Radio252368. On success it passes the item and its
 * StreamStats to access$3100; on failure it only records the message in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class TrackResolveCallback implements StreamResolver.ResolveCallback
{
    final Radio252368 outer;
    final AudioItem item;

    TrackResolveCallback(Radio252368 radio252368, AudioItem audioitem)
    {
        outer = radio252368;
        item = audioitem;
    }

    @Override
    public final void onResolved(StreamStats streamstats)
    {
        Radio252368.access$3100(TrackResolveCallback.this.outer, TrackResolveCallback.this.item, streamstats);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 store the message; any other failure code has no effect.
        if (i == -3 || i == -1)
            TrackResolveCallback.this.outer.lastBadHtml = s;
    }
}
