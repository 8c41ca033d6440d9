/*
 * Callback for resolving the captured item. A resolved track goes to the owner's showTrackInfo
 * together with that item.
 */
package com.mivorio.dev542436.app514676;

final class Radio252423$15 implements TrackLoader.ResolveCallback {
    final Radio252423 owner;
    final AudioItem val$item;

    Radio252423$15(Radio252423 owner, AudioItem item) {
        this.owner = owner;
        val$item = item;
    }

    @Override
    public final void onResolved(ResolvedTrackInfo resolvedTrackInfo) {
        owner.showTrackInfo(val$item, resolvedTrackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if ((code == -3) || code == -1) {
            owner.lastBadHtml = (message);
        }
    }
}
