/*
 * Fills the Radio252357 track-info dialog from the audio item alone: title and description are
 * copied, artist, album, year and shoutcast are blanked, the views are refreshed, and dialog 2
 * replaces dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252357$ShowTrackInfoRunnable implements Runnable
{
    final Radio252357 radio;
    final AudioItem item;
    
    Radio252357$ShowTrackInfoRunnable(final Radio252357 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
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
