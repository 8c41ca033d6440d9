/*
 * Fills the track info fields from a lookup result and shows the track info dialog. A null result
 * blanks artist, album and year, while the title and description always come from the item.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;

	TrackInfoCallback(Radio252450 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Radio252450.access$5200(radio);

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

		Radio252450.access$5000(radio);

		radio.showingTrackInfo = true;

		// Unlike in ShowTrackInfoRunnable, access$5400 runs here only after the fields are filled
		// and showingTrackInfo is true.
		Radio252450.access$5400(radio);

		// 2: track info dialog
		radio.showDialog(2);
	}

	final Radio252450 radio;
}
