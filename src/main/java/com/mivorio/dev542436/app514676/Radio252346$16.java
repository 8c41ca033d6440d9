/*
 * When track info arrives for one item, removes dialog 3 and fills Radio252346's track-info
 * fields, then shows dialog 2. Title and description come from the item; artist, album and year
 * come from the info, or are set to empty strings when it is null.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio252346 radio;
	final AudioItem item;

	TrackInfoDialogListener(Radio252346 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideTrackInfo();
		radio.trackInfoTitle = item.title;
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
		radio.setTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showTrackInfo();
		radio.showDialog(2);
	}
}
