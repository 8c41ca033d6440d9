/*
 * Shows track info with no looked-up metadata: it removes dialog 3, blanks artist, album, year and
 * shoutcast, takes title and description from the item, then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252353$17 implements Runnable {
    final Radio252353 radio;
    final AudioItem item;

    Radio252353$17(Radio252353 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
