package com.mivorio.dev542436.app514676;

final class PlaylistInfoCallback implements TrackInfoListener
{
   final Radio252388 outer;
   final AudioItem item;

   PlaylistInfoCallback( Radio252388 outer, AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( TrackInfo info )
   {
      outer.removeDialog( 3 );
      outer.removeCallbacks();
      outer.trackInfoTitle = item.title;
      // With null info, the dialog shows only the item's title and description. The shoutcast text
      // is always cleared, and all fields are set before updateTrackInfoText.
      if (info != null)
      {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoText();
      outer.showingTrackInfo = true;
      outer.clearErrors();
      outer.showDialog( 2 );
   }
}
