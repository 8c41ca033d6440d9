/*
 * The same display sequence as the track-info listener but with no fetched details: removes dialog
 * 3, takes title and description from the item, leaves artist, album, year and shoutcast empty,
 * and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252348$17 implements Runnable
{
    final Radio252348 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio252348.access$5200(this$0);
        Radio252348.access$5400(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio252348.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio252348$17(Radio252348 radio252348, AudioItem audioitem)
    {
      super();
      this$0 = radio252348;
      val$item = audioitem;
    }
}
