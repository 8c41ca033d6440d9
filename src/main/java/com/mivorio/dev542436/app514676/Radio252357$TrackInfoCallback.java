/*
 * Receives fetched track info and shows it in the Radio252357 track-info dialog, closing dialog 3
 * and opening dialog 2 once fields and views are updated.
 */
package com.mivorio.dev542436.app514676;

final class Radio252357$TrackInfoCallback implements TrackInfoListener
{
    final Radio252357 radio;
    final AudioItem item;
    
    Radio252357$TrackInfoCallback(final Radio252357 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.updateTrackInfoViews();
        
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
