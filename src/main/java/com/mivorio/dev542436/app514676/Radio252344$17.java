/*
 * Closes dialog 3, cancels the pending load, and shows dialog 2 with only the item's title and
 * description, blanking every other track-info field.
 */
package com.mivorio.dev542436.app514676;

final class Radio252344$17
implements Runnable {
    final /* synthetic */ Radio252344 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio252344$17(Radio252344 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio252344.cancelTrackInfoLoad(this.this$0);
        // Unlike Radio252344$16, state is synced here before the fields and showingTrackInfo are
        // updated.
        Radio252344.syncTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio252344.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
