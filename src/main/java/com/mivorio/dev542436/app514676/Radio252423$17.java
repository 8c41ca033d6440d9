/*
 * Shows track-info dialog 2 for the captured item using only its title and description, with
 * artist, album, year and Shoutcast left blank.
 */
package com.mivorio.dev542436.app514676;

final class Radio252423$17 implements Runnable {
    final Radio252423 owner;
    final AudioItem val$item;

    Radio252423$17(Radio252423 owner, AudioItem item) {
        this.owner = owner;
        val$item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Unlike the listener path, the dialog is prepared here before the fields are filled and
        // the view is refreshed.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = (val$item.title);
        owner.trackInfoArtist = ("");
        owner.trackInfoAlbum = ("");
        owner.trackInfoYear = ("");
        owner.trackInfoShoutcast = ("");
        owner.trackInfoDescription = (val$item.description);
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
