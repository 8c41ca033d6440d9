package com.mivorio.dev542436.app514676;

/*
 * Once the track details have been looked up, this callback fills in the
 * track info and shows the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	// constructor maintains final references to parameters
	TrackInfoCallback(Radio252367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio252367 radio;
	final AudioItem item;
	/**
	 * @see Radio252367#showTrackInfo
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// fill in and show the track info
		radio.removeDialog(3);
		// The reset comes before the fields are filled so it cannot wipe them.
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year so no values from an earlier track
			// remain.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		// The dialog is prepared only after the view is updated and the flag set.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
