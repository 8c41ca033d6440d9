package com.mivorio.dev542436.app514676;

final class TrackInfoFallbackTask implements Runnable
{
   final Radio252388 outer;
   final AudioItem item;

   TrackInfoFallbackTask( Radio252388 outer, AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Produces the same result as PlaylistInfoCallback with null info, except that errors are
      // cleared before the fields are set.
      outer.removeDialog( 3 );
      outer.removeCallbacks();
      outer.clearErrors();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoText();
      outer.showingTrackInfo = true;
      outer.showDialog( 2 );
   }
}
