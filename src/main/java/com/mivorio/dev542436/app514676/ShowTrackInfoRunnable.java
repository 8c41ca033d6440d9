package com.mivorio.dev542436.app514676;

/*
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	// constructor maintains final references to parameters
	ShowTrackInfoRunnable(Radio252367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio252367 radio;
	final AudioItem item;
	/**
	 * @see Radio252367#showTrackInfo
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike TrackInfoCallback, the dialog is prepared before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoView();
		// The flag is set before showDialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
