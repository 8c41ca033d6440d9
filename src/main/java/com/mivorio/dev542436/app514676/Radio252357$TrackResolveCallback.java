/*
 * Passes resolved stream stats for the item to the radio's track-info dialog.
 */
package com.mivorio.dev542436.app514676;

final class Radio252357$TrackResolveCallback implements StreamInfoTask2.DownloadListener2
{
    final Radio252357 radio;
    final AudioItem item;
    
    Radio252357$TrackResolveCallback(final Radio252357 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(final StreamStats stats) {
        radio.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored.
        if(error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }

}
