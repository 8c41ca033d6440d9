/*
 * Shows dialog 2 for one AudioItem without fetched details: it removes dialog 3, takes the title
 * and description from the item, blanks the artist, album, year and shoutcast fields, and sets
 * showingTrackInfo.
 */
package com.mivorio.dev542436.app514676;

final class Radio252389$17 implements Runnable {

    final AudioItem item;
    final Radio252389 this$0;

    Radio252389$17(Radio252389 radio, AudioItem audioitem) {
        this.this$0 = radio;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio252389.access$5200(this$0);
        Radio252389.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252389.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
}
