/*
 * Callback tied to one audio item: resolved track info is shown for that item, and an error with
 * status -3 or -1 keeps the returned HTML on the activity.
 */
package com.mivorio.dev542436.app514676;

final class Radio252451$15 implements TrackInfoResolver.ResolveCallback {
    final Radio252451 radio;

    final AudioItem item;

    Radio252451$15(Radio252451 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 ti) {
        this.radio.showTrackInfo(this.item, ti);
    }

    @Override
    public final void onResolveError(String html, int status) {
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
