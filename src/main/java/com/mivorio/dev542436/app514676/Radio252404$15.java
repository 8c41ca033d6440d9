/*
 * Receives stream-info download callbacks for one captured audio item: a result is forwarded to
 * Radio252404 together with that item. On an error, the error text is stored as the outer object's
 * lastFailedUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252404$15 implements StreamInfoTask2.DownloadListener2
{
    final Radio252404 outer;
    final AudioItem item;

    Radio252404$15(Radio252404 outer, AudioItem audioItemArg)
    {
        this.outer = outer;
        item = audioItemArg;
    }

    @Override
    public final void onResult(StreamStats streamStats)
    {
        Radio252404.access$3100(outer, item, streamStats);
    }

    @Override
    public final void onError(String errorText, int statusCode)
    {
        // Only status codes -3 and -1 are recorded; any other code leaves every field unchanged.
        if(statusCode == -3
           || statusCode == -1)
            outer.lastFailedUrl = errorText;
    }
}
