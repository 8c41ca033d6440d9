/*
 * Handles a track info result for one AudioItem by removing dialog 3, filling the Radio252421
 * instance's trackInfo fields and showing dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252421$16 implements TrackInfoListener {
   final Radio252421 this$0;
   final AudioItem val$item;

   Radio252421$16(Radio252421 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Radio252421.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo still shows the dialog, with empty artist, album and year, while title
      // and description always come from the item.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio252421.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio252421.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
