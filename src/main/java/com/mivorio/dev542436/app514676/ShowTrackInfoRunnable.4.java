/*
 * Shows track info built only from the audio item's own title and description. It removes dialog
 * 3, stops any track-info request and resets the dialog, then blanks the artist, album, year and
 * shoutcast fields. Finally it refreshes the text and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio252391 radio;
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(final Radio252391 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoRequest();
		
		radio.resetTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
