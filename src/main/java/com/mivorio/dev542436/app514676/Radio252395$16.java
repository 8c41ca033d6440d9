/*
 * Callback that removes dialog 3, fills the outer object's track-info fields from the received
 * TrackInfo and the AudioItem, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252395$16
        implements TrackInfoListener {
    final Radio252395 outer;
    final AudioItem item;

    Radio252395$16(Radio252395 this$0, AudioItem nextItem) {
        outer = this$0;
        item = nextItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio252395.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still produces the dialog, with empty artist, album and genre; the
        // title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Radio252395.access$5000(outer);
        outer.trackInfoReady = true;
        Radio252395.access$5400(outer);
        outer.showDialog(2);
    }
}
