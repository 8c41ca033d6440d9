package com.mivorio.dev542436.app514676;

final class Radio252440$16 implements TrackInfoListener {
	final Radio252440 radio;
	final AudioItem item;

	Radio252440$16(Radio252440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never up together.
		radio.removeDialog(3);
		Radio252440.access$5200(radio);

		radio.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This is always cleared for a track, whether or not track info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252440.access$5000(radio);
		// Set before showDialog so the dialog's setup sees it.
		radio.showingTrackInfo = true;
		Radio252440.access$5400(radio);
		radio.showDialog(2);
	}
}
