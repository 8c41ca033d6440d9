/*
 * Callback that closes dialog 3, fills the owner's track-info fields from a lookup result for one
 * audio item, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252397$16 implements TrackInfoListener {
    final Radio252397 owner;
    final AudioItem item;

    Radio252397$16(Radio252397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are assigned after resetTrackInfoState and before the views update, with
        // prepareTrackInfo running last.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
