package com.mivorio.dev542436.app514676;

final class TrackInfoFallbackTask implements Runnable {
	final Radio252446 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Radio252446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Close the progress dialog
		radio.removeDialog(3);
		// Fall back to the item's own title and description
		radio.resetTrackInfo();
		// Here the dialog is prepared before the fields below are set.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		// Show the track info dialog
		radio.showDialog(2);
	}
}
