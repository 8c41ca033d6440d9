/*
 * Listens for TrackInfoFetcher results on behalf of a Radio252432, tied to the AudioItem passed
 * in; a result is forwarded to Radio252432.access$3100 with that item.
 */
package com.mivorio.dev542436.app514676;

final class Radio252432$15 implements TrackInfoFetcher.Listener
{

    final AudioItem val$saveAudioItem;
    final Radio252432 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Radio252432.access$3100(this$0, val$saveAudioItem, trackInfo);
    }

    @Override
    public final void onError(String text, int responseCode)
    {
        // Only response codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if (responseCode == -3 || responseCode == -1)
        {
            this$0.lastBadHtml = text;
        }
    }

    Radio252432$15(Radio252432 radio, AudioItem item)
    {
        this$0 = radio;
        val$saveAudioItem = item;
    }
}
