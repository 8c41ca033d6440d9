/*
 * Shows the same track-info dialog as the lookup listener but without a result. Only the item's
 * title and description are filled in and the other fields are emptied. Here access$5400 runs
 * before the fields are set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252455$17
   implements Runnable
{
   final Radio252455 outer;
   final AudioItem item;

   Radio252455$17(Radio252455 sc, AudioItem audioitem)
   {
	  super();
	  outer = sc;
	  item = audioitem;
   }

   @Override
   public final void run()
   {
	  outer.removeDialog(3);
	  Radio252455.access$5200(outer);
	  Radio252455.access$5400(outer);
	  outer.trackInfoTitle = item.title;
	  outer.trackInfoArtist = "";
	  outer.trackInfoAlbum = "";
	  outer.trackInfoYear = "";
	  outer.trackInfoShoutcast = "";
	  outer.trackInfoDescription = item.description;
	  Radio252455.access$5000(outer);
	  outer.showingTrackInfo = true;
	  outer.showDialog(2);
   }
}
