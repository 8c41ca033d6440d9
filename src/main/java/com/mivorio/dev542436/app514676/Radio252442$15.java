/*
 * Callback that resolves track info for one captured AudioItem. On success it passes the result to
 * Radio252442.showTrackInfo for that item, and error codes -3 and -1 store the returned html in
 * lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252442$15 implements TrackLoader.ResolveCallback {
    final Radio252442 this$0;
    final AudioItem val$item;
    Radio252442$15(final Radio252442 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the response for these error codes
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }
}
