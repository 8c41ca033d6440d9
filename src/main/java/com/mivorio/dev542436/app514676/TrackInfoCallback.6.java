package com.mivorio.dev542436.app514676;

/**
 * Fills the track info fields from metadata, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackMetadataListener {

    final Radio252412 radio;

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.showLoadingText();

        radio.trackInfoTitle = item.title;

        // Without metadata, artist, album and year become empty strings rather than keeping old
        // values.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.textInfo();

        // Set before onUpdateText and showDialog so both see the track info state.
        radio.showingTrackInfo = true;
        radio.onUpdateText();
        radio.showDialog(2);
    }

    TrackInfoCallback(Radio252412 radio252412, AudioItem audioitem) {
        radio = radio252412;
        item = audioitem;
    }
}
