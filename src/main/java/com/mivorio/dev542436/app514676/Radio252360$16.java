/*
 * Shows the track info that was looked up for one AudioItem. It removes dialog 3, resets the
 * radio's track-info fields and fills them from the item and the result, using empty strings when
 * the result is null. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252360$16 implements TrackInfoListener {

    final Radio252360 radio;
    final AudioItem item;

    Radio252360$16(Radio252360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio252360.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio252360.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio252360.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
