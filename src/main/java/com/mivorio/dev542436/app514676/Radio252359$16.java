/*
 * Handles a track info result for one item: it removes dialog 3, fills the radio's trackInfo
 * fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252359$16 implements TrackInfoListener {
	final Radio252359 radio;
	final AudioItem item;

	Radio252359$16(final Radio252359 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio252359.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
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
		Radio252359.access$5000(radio);
		// showingTrackInfo is set before access$5400 runs, unlike in Radio252359$17.
		radio.showingTrackInfo = true;
		Radio252359.access$5400(radio);
		radio.showDialog(2);
	}
}
