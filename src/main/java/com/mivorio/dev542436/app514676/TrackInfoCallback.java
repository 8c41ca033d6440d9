/*
 * Fills the page's track-info fields from the lookup result and the audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio252364 radio;
	final AudioItem item;

	TrackInfoCallback(Radio252364 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while the title and description still come
		// from the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.prepareTrackInfoView();
		radio.showDialog(2);
	}
}
