/*
 * Runnable that shows track info dialog 2 for one audio item with only its title and description
 * filled in; artist, album, year and shoutcast fields are set empty, after dialog 3 is removed and
 * earlier track info cleared.
 */
package com.mivorio.dev542436.app514676;

final class Radio252349$17 implements Runnable {
    final Radio252349 outer;
    final AudioItem item;

    Radio252349$17(Radio252349 outer, AudioItem audioItem) {
        super();
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio252349.clearTrackInfo(outer);
        Radio252349.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252349.refreshTrackInfoViews(outer);
        // Set only after the views are refreshed, just before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
