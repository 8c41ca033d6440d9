/*
 * Shows dialog 2 with only the captured item's title and description, and clears artist, album,
 * year and the shoutcast field. The work matches Radio252373$16 given a null result, but here
 * access$5400 runs before the fields are set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252373$17 implements Runnable {

    Radio252373$17(Radio252373 radio252373, AudioItem audioitem)
    {
        this$0 = radio252373;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio252373.access$5200(this$0);
        Radio252373.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252373.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio252373 this$0;
    final AudioItem item;
}
