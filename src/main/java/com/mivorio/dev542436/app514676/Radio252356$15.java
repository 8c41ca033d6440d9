package com.mivorio.dev542436.app514676;

// An anonymous class for receiving stream info results
final class Radio252356$15 implements StreamInfoTask2.DownloadListener2 {
    final Radio252356 outer;
    final AudioItem item;

    Radio252356$15(Radio252356 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamstats) {
        outer.showTrackInfo(item, streamstats);
    }

    @Override
    public final void onStatsError(String s, int i) {
        // Keep the response for these error codes
        if (i == -3 || i == -1) {
            // Only codes -3 and -1 keep the response text in lastBadHtml. Other errors are
            // ignored.
            outer.lastBadHtml = s;
        }
    }
}
