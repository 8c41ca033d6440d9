/*
 * Runnable that removes dialog 3 and then shows dialog 2 with only the captured AudioItem's title
 * and description, leaving every other track field blank.
 */
package com.mivorio.dev542436.app514676;

final class Radio252442$17 implements Runnable {
    final Radio252442 this$0;
    final AudioItem val$item;
    Radio252442$17(final Radio252442 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Called right after clearTrackInfo, before the new fields and the showingTrackInfo flag
        // are set.
        this.this$0.updateTrackInfoState();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
