/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only the item's title
 * and description, clearing artist, album, year and shoutcast, the same fields a null track info
 * result leaves empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252421$17 implements Runnable {
   final Radio252421 this$0;
   final AudioItem val$item;

   Radio252421$17(Radio252421 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio252421.access$5200(this.this$0);
      Radio252421.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio252421.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
