/*
 * Handles a track-info lookup result for one item: it closes dialog 3, stops the lookup, and fills
 * the owner's fields from the result, or with empty strings when the result is null. Title and
 * description always come from the item, and dialog 2 is then shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252420$16 implements TrackInfoListener {
    final Radio252420 owner;
    final AudioItem item;

    Radio252420$16(Radio252420 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
