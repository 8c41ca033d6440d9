/*
 * Fills the radio's track-info fields when a lookup finishes, then removes dialog 3 and shows
 * dialog 2. A null result leaves artist, album and year blank, and title and description always
 * come from the item.
 */
package com.mivorio.dev542436.app514676;

final class Radio252353$16 implements com.mivorio.dev542436.app514676.TrackInfoListener {
    final Radio252353 radio;
    final AudioItem item;

    Radio252353$16(Radio252353 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Called only after every field is assigned, so it sees this item's values.
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
