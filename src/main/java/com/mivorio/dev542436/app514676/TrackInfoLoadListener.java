package com.mivorio.dev542436.app514676;

final class TrackInfoLoadListener implements TrackInfoListener {
	private final Radio252351 radio;
	private final AudioItem item;
	
	TrackInfoLoadListener(Radio252351 radio, AudioItem streamItem) {
		this.radio = radio;
		this.item = streamItem;
	}
	
	
	/**
	 * Dialog 3 is removed first, and dialog 2 is shown only after every field is set and the views
	 * are updated.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		
		radio.trackInfoTitle = item.title;
		// When info is null, artist, album and year become empty strings, never null.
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
		radio.updateTrackInfoViews();			
		radio.showingTrackInfo = true;
		radio.hideLoadingState();
		
		radio.showDialog(2);		
	}
}
