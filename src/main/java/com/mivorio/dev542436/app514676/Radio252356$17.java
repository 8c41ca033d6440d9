/*
 * Runnable that shows the outer track info dialog for an audio item with only its title and
 * description, leaving the other fields empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252356$17 implements Runnable {
    final Radio252356 outer;
    final AudioItem item;

    Radio252356$17(Radio252356 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoDialog();
        // Unlike Radio252356$16, this prepares the view before the fields are set.
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
