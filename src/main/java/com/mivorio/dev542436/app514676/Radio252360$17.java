/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast empty, after removing dialog 3 and resetting the fields. Unlike the
 * track-info listener, it prepares the dialog before filling the fields.
 */
package com.mivorio.dev542436.app514676;

final class Radio252360$17 implements Runnable {

    final Radio252360 radio;
    final AudioItem item;

    Radio252360$17(Radio252360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio252360.resetTrackInfo(radio);
        Radio252360.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio252360.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
