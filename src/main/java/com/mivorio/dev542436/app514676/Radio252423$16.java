/*
 * Listener for a track-info lookup on the captured item. It fills the owner's title, artist,
 * album, year and description fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252423$16 implements TrackInfoListener {
    final Radio252423 owner;
    final AudioItem val$item;

    Radio252423$16(Radio252423 owner, AudioItem item) {
        this.owner = owner;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = (val$item.title);
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = (trackInfo.artist);
            owner.trackInfoAlbum = (trackInfo.album);
            owner.trackInfoYear = (trackInfo.year);
        } else {
            owner.trackInfoArtist = ("");
            owner.trackInfoAlbum = ("");
            owner.trackInfoYear = ("");
        }
        // The Shoutcast field is always emptied on this path.
        owner.trackInfoShoutcast = ("");
        owner.trackInfoDescription = (val$item.description);
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = (true);
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
