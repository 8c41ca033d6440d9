/*
 * Closes dialog 3 and shows dialog 2 for one audio item with only its title and description,
 * leaving artist, album, year and trackInfoShoutcast empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252397$17 implements Runnable {
    final Radio252397 owner;
    final AudioItem item;

    Radio252397$17(Radio252397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Unlike the TrackInfoListener path, prepareTrackInfo runs here before the fields are set.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
