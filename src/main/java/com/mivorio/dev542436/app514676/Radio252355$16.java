/*
 * Track-info callback that closes dialog 3, fills the radio's trackInfo fields from the loaded
 * info and the item, and shows dialog 2. A null trackInfo blanks artist, album and year so that
 * values from an earlier track are not kept, and the shoutcast text is always cleared.
 */
package com.mivorio.dev542436.app514676;

final class Radio252355$16 implements TrackInfoListener {
	final Radio252355 radio;
	final AudioItem   item;
	
	Radio252355$16(Radio252355 radio, AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 shows the download progress, dialog 2 the track info
		radio.removeDialog(3);
		Radio252355.access$5200(radio);

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum  = trackInfo.album;
			radio.trackInfoYear   = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252355.access$5000(radio);
		radio.showingTrackInfo = true;
		
		Radio252355.access$5400(radio);
		radio.showDialog(2);         			
	}
}
