/*
 * Shows dialog 2 for an item without any track info. It closes dialog 3 and the loading state, and
 * refreshes the layout before the fields are set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252340$17 implements Runnable {
   final Radio252340 activity;
   final AudioItem item;

   Radio252340$17(Radio252340 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.dismissLoadingState();
      this.activity.refreshTrackInfoLayout();
      this.activity.infoItemTitle = this.item.title;
      // Artist, title, album and comment are blanked so that values from a previously shown item
      // are not displayed; only the item's own title and description remain.
      this.activity.infoArtist = "";
      this.activity.infoTitle = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoItemDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
