/*
 * Runnable that removes dialog 3 and opens dialog 2 for one audio item, using only the item's
 * title and description and leaving the other track fields blank.
 */
package com.mivorio.dev542436.app514676;

final class Radio252451$17 implements Runnable {
    final Radio252451 radio;

    final AudioItem item;

    Radio252451$17(Radio252451 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        // These fields are set after clearTrackInfo, so the cleared values are overwritten before
        // the views are updated.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
