/*
 * Fills the owner's track-info fields from a lookup result for one item, then closes dialog 3 and
 * opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252458$16 implements TrackInfoListener {
    final Radio252458 owner;
    final AudioItem item;

    Radio252458$16(Radio252458 radio252458, AudioItem audioitem) {
        owner = radio252458;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item itself, and the shoutcast field is
        // always empty here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoLayout();
        owner.showDialog(2);
    }
}
