/*
 * Fills the activity's track info fields for one audio item once track info arrives, then shows
 * dialog 2. It first closes dialog 3 and the loading state, then sets the item title, artist,
 * title, album, comment and item description. After that it updates the views, marks track info as
 * showing, refreshes the layout and opens the dialog.
 */
package com.mivorio.dev542436.app514676;

final class Radio252340$16 implements TrackInfoListener {
   final Radio252340 activity;
   final AudioItem item;

   Radio252340$16(Radio252340 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.dismissLoadingState();
      this.activity.infoItemTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoTitle = trackInfo.title;
         this.activity.infoAlbum = trackInfo.album;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoTitle = "";
         this.activity.infoAlbum = "";
      }

      // The comment is always cleared, whether or not track info arrived.
      this.activity.infoComment = "";
      this.activity.infoItemDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfoLayout();
      this.activity.showDialog(2);
   }
}
