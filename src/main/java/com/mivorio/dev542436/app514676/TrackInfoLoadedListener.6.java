/*
 * Called when track info arrives. It closes dialog 3, rebuilds the radio's track-info fields from
 * the item's title and description plus the result's artist, album and year, refreshes the views,
 * and then prepares and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio252446 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio252446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the progress dialog
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog shows blanks
		// instead of null.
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
		radio.prepareTrackInfoDialog();
		// Show the track info dialog
		radio.showDialog(2);
	}
}
