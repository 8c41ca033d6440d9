package com.mivorio.dev542436.app514676;

final class TrackInfoTask implements Runnable {

	final Radio252364 radio;
	final AudioItem item;

	TrackInfoTask(Radio252364 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows the dialog with only title and description. Here prepareTrackInfoView runs before the
	 * fields are filled.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
