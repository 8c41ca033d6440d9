/*
 * Handles the result of a stream-info download for one audio item. On success it passes the stats
 * and the item to the radio's showTrackInfo; on error it only records the URL as the last failed
 * one, and only for codes -3 or -1.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener2
{
    final Radio252444 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio252444 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item; 
    }

    @Override
    public final void onDownloaded(StreamStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these error codes make the url remembered as failed
        if(errorCode == -3 ||
                errorCode == -1)
        {
            radio.lastFailedUrl = url;
        }
    }

}//class TrackInfoDownloadListener
