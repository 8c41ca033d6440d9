/*
 * Binds one AudioItem to its Radio252363: success passes the item and stream stats to the outer
 * object, and errors of types -3 and -1 store their text in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252363$15 implements TrackLoader.ResolveCallback
{

    final Radio252363 outer;
    final AudioItem item;

    Radio252363$15(Radio252363 owner, AudioItem i)
    {
        this.outer = owner;
        this.item = i;
    }

    @Override
    public final void onResolved(StreamStats streamStats)
    {
         Radio252363.access$3100(outer, item, streamStats);
    }

    @Override
    public final void onError(String s, int type)
    {
        if(type != -3 && type != -1)
            return;
        outer.lastBadHtml = s;
        return;
    }

}
