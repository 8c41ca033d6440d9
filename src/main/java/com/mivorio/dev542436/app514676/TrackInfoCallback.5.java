/*
 * Receives looked-up track info for one audio item, removes dialog 3, stops the request and shows
 * the result in dialog 2. Artist, album and year come from trackInfo, or are blanked when it is
 * null. Title and description always come from the audio item, and the dialog is reset only after
 * the text has been updated.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio252391 radio;
	final AudioItem audioItem;
	
	TrackInfoCallback(final Radio252391 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopTrackInfoRequest();
		
		radio.trackInfoTitle = audioItem.title;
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
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
	}
}
