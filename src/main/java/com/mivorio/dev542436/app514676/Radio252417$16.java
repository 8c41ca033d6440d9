/*
 * Fills the Radio252417 info fields when track info arrives for the captured AudioItem. Title and
 * URL always come from the item, while artist, album and genre come from the info or become empty
 * strings when it is null. Dialog 3 is removed first, and dialog 2 is shown last, after
 * infoAvailable is set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252417$16 implements TrackInfoListener {
    final Radio252417 this$0;
    final AudioItem val$a;

    Radio252417$16(Radio252417 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio252417.access$5200(this$0);
        this$0.infoTitle = val$a.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$a.url;
        Radio252417.access$5000(this$0);
        this$0.infoAvailable = true;
        Radio252417.access$5400(this$0);
        this$0.showDialog(2);
    }
}
