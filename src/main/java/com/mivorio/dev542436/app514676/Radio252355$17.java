/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast. Unlike the track-info callback, it calls access$5400 before filling the
 * fields rather than after.
 */
package com.mivorio.dev542436.app514676;

final class Radio252355$17 implements Runnable {
	final Radio252355 radio;
	final AudioItem   item;
	
	Radio252355$17(Radio252355 radio, AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio252355.access$5200(radio);

		Radio252355.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";                     
		radio.trackInfoDescription = item.description;
		Radio252355.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);	         			
	}
}
