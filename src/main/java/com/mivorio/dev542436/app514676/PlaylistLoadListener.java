package com.mivorio.dev542436.app514676;

/**
 * Stores the error text on the radio for error codes -3 and -1; other codes are ignored.
 */
final class PlaylistLoadListener implements StreamInfoTask2.DownloadListener2 {
    final Radio252412 radio;
    final AudioItem item;

    PlaylistLoadListener(Radio252412 radio252412, AudioItem audioitem) {
        radio = radio252412;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        // Forwards the stream stats for the item this listener was built with.
        radio.showTrackInfo(item, streamstats);
    }
}
