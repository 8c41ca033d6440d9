/*
 * Handles track details for a Radio252432: it closes dialog 3, fills the activity's trackInfo
 * fields from the details and the captured AudioItem, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252432$16 implements TrackDetailsListener
{

    final AudioItem val$saveAudioItem;
    final Radio252432 this$0;

    @Override
    public final void onTrackDetails(TrackDetails amazonTrackInfo)
    {
        this$0.removeDialog(3);
        Radio252432.access$5200(this$0);
        this$0.trackInfoTitle = val$saveAudioItem.title;
        if (amazonTrackInfo != null)
        {
            this$0.trackInfoArtist = amazonTrackInfo.artist;
            this$0.trackInfoAlbum = amazonTrackInfo.album;
            this$0.trackInfoYear = amazonTrackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$saveAudioItem.description;
        Radio252432.access$5000(this$0);
        // The flag is set before access$5400 runs and dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Radio252432.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio252432$16(Radio252432 radio, AudioItem item)
    {
        this$0 = radio;
        val$saveAudioItem = item;
    }
}
