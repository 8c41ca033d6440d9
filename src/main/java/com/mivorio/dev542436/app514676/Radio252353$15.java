/*
 * Resolves an AudioItem's track and shows it through showTrackInfo; if the resolve fails with code
 * -3 or -1, the URL is stored as lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252353$15 implements com.mivorio.dev542436.app514676.TrackLoader.ResolveCallback {
    final Radio252353 radio;
    final AudioItem item;

    Radio252353$15(Radio252353 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResolved(ResolvedTrack track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public void onResolveError(String url, int errorCode) {
        final boolean badUrl = (errorCode == -3
                || errorCode == -1);
        if (badUrl) {
            radio.lastBadUrl = url;
        }
    }
}
