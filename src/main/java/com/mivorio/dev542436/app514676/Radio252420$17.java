/*
 * Shows the track-info dialog for one item without lookup data: it closes dialog 3 and stops the
 * lookup. Artist, album, year and shoutcast are blanked, title and description come from the item,
 * and dialog 2 opens.
 */
package com.mivorio.dev542436.app514676;

final class Radio252420$17 implements Runnable {
    final Radio252420 owner;
    final AudioItem item;

    Radio252420$17(Radio252420 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
