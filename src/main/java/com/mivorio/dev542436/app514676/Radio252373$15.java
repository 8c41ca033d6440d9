/*
 * Resolve callback for one captured AudioItem: on success it passes the TrackInfo2 to Radio252373
 * through access$3100, and on error codes -3 or -1 it stores the message in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252373$15 implements StreamResolver.ResolveCallback {

    Radio252373$15(Radio252373 radio252373, AudioItem audioitem)
    {
        this$0 = radio252373;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2)
    {
        Radio252373.access$3100(this$0, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Error codes other than -3 and -1 are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Radio252373 this$0;
    final AudioItem item;
}
