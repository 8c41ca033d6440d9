package com.mivorio.dev542436.app514676;

final class ShowTrackInfoTask implements Runnable {
	private final Radio252351 radio;
	private final AudioItem item;
	
	ShowTrackInfoTask(Radio252351 radio, AudioItem streamItem) {
		this.radio = radio;
		this.item = streamItem;
	}


	/**
	 * Shows only the item's title and description, with every other field blanked. It must run on
	 * the UI thread, because it works with dialogs.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.hideLoadingState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();			
		radio.showingTrackInfo = true;

		radio.showDialog(2);			
	}
}
