/*
 * Fills the track-info fields of Radio252455 from a lookup result, removes dialog 3 and shows
 * dialog 2. Title and description always come from the AudioItem, and a null result leaves artist,
 * album and year empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252455$16
   implements TrackInfoListener
{

   final Radio252455 outer;
   final AudioItem item;

   Radio252455$16(Radio252455 sc, AudioItem audioitem)
   {
	  super();
	  outer = sc;
	  item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
	  outer.removeDialog(3);
	  Radio252455.access$5200(outer);
	  outer.trackInfoTitle = item.title;
	  if(trackinfo != null)
	  {
		 outer.trackInfoArtist = trackinfo.artist;
		 outer.trackInfoAlbum = trackinfo.album;
		 outer.trackInfoYear = trackinfo.year;
	  } else
	  {
		 outer.trackInfoArtist = "";
		 outer.trackInfoAlbum = "";
		 outer.trackInfoYear = "";
	  }
	  // Cleared whether or not a result arrived.
	  outer.trackInfoShoutcast = "";
	  outer.trackInfoDescription = item.description;
	  Radio252455.access$5000(outer);
	  outer.showingTrackInfo = true;
	  Radio252455.access$5400(outer);
	  outer.showDialog(2);
   }
}
