/*
 * Shows the track info dialog for an item with no lookup result: it closes dialog 3, takes title
 * and description from the item, clears the other trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252361$17 implements Runnable {
    final Radio252361 owner;
    final AudioItem item;

    Radio252361$17(Radio252361 radio2361, AudioItem item2) {
        owner = radio2361;
        item = item2;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio252361.access$5200(owner);
        Radio252361.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252361.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
