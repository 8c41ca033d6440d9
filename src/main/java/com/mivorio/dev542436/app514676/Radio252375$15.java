/*
 * Passes stream statistics for one audio item to Radio252375 through access$3100, and stores the
 * URL in radio.lastBadUrl when a download reports status -3 or -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252375$15 implements StreamInfoTask2.DownloadListener2 {

	Radio252375$15(Radio252375 radio252375, AudioItem audioItem) {
        radio = radio252375;
        item = audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats stats)
    {
        Radio252375.access$3100(radio, item, stats);
    }

    @Override
    public final void onDownloadResult(String url, int statusCode)
    {
        if(statusCode == -3 || statusCode == -1)
            radio.lastBadUrl = url;
    }
	
    final Radio252375 radio;
    final AudioItem item;
}
