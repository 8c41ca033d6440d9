/*
 * Handles a track-info lookup result by closing dialog 3 and resetting the radio's track-info
 * fields. It fills artist, album and year from the result, or blanks them when the result is null,
 * while title and description always come from the item. It then binds the views, stops seek
 * updates and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252433$16 implements TrackInfoListener {
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
radio.removeDialog(3);

radio.clearTrackInfoState();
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

radio.bindTrackInfoViews();

radio.showingTrackInfo = true;
radio.stopSeekUpdates();
radio.showDialog(2);
}
	final Radio252433 radio;
	final AudioItem item;
	Radio252433$16(Radio252433 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
