/*
 * Relays stream statistics for one AudioItem to its Radio252447 and, on errors, keeps the reported
 * URL in the activity's lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252447$15 implements StreamInfoTask2.DownloadListener2 {

    final Radio252447           radio;
    final AudioItem item;

    Radio252447$15(Radio252447 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamStats stats)
    {
        radio.setLatestStreamStats(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 update lastBadUrl; any other code is ignored.
        if(code == -3 || code == -1)
        {
            radio.lastBadUrl = url;
        }
    }
}
