/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252458$17 implements Runnable {
    final Radio252458 owner;
    final AudioItem item;
    
    Radio252458$17(Radio252458 radio252458, AudioItem audioitem) {
        owner = radio252458;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the layout is refreshed before the fields are filled, unlike the TrackInfoListener
        // path, which refreshes after.
        owner.refreshTrackInfoLayout();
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
