/*
 * When track info arrives for the captured AudioItem, removes dialog 3, fills the activity's
 * trackInfo fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252373$16 implements TrackInfoListener {

    Radio252373$16(Radio252373 radio252373, AudioItem audioitem)
    {
        this$0 = radio252373;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio252373.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // item are not shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252373.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio252373.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio252373 this$0;
    final AudioItem item;
}
