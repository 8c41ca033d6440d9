/*
 * Shows track info for one AudioItem using only its title and description, after removing dialog 3
 * and blanking artist, album, year and Shoutcast. Unlike the TrackInfo listener, it calls
 * prepareTrackInfoDisplay before setting the fields rather than after refreshing the views.
 */
package com.mivorio.dev542436.app514676;

final class Radio252358$17 implements Runnable {
    final Radio252358 radio;
    final AudioItem item;

    Radio252358$17(Radio252358 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
