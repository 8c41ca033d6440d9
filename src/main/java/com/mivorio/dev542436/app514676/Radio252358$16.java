/*
 * Fills Radio252358's track info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from trackInfo, or become empty strings when it is null; the Shoutcast field is
 * always cleared.
 */
package com.mivorio.dev542436.app514676;

final class Radio252358$16 implements TrackInfoListener {
    final Radio252358 radio;
    final AudioItem item;

    Radio252358$16(Radio252358 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDisplay();
        radio.showDialog(2);
    }
}
