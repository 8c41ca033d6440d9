/*
 * When track info for one AudioItem arrives, removes dialog 3 and fills the activity's trackInfo
 * fields from the item and the result. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252389$16 implements TrackInfoListener {

    final AudioItem item;
    final Radio252389 this$0;

    Radio252389$16(Radio252389 radio, AudioItem audioitem) {
        this.this$0 = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio252389.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252389.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio252389.access$5400(this$0);
        this$0.showDialog(2);
    }

}
