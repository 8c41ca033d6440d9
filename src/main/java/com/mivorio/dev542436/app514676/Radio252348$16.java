/*
 * When track info arrives, removes dialog 3, sets the Radio252348 track fields from the item's
 * title and description plus the info's artist, album and year (empty strings when the info is
 * null), marks track info as showing, then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252348$16 implements TrackInfoListener
{
    final Radio252348 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio252348.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        if(trackinfo != null){
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio252348.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio252348.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio252348$16(Radio252348 radio252348, AudioItem audioitem)
    {
      super();
      this$0 = radio252348;
      val$item = audioitem;
    }
}
