/*
 * Shows track info for one AudioItem when no details are available. It blanks artist, album, year
 * and Shoutcast and keeps the title and description from the item. Unlike the TrackInfo callback,
 * it calls access$5400 before filling the fields, then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252350$17 implements Runnable {
    final Radio252350 owner;
    final AudioItem item;

    Radio252350$17(Radio252350 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    public final void run() {
        owner.removeDialog(3);
        Radio252350.access$5200(owner);
        Radio252350.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252350.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
