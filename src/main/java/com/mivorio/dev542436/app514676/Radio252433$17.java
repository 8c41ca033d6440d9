/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * trackInfoShoutcast blanked, after closing dialog 3 and stopping seek updates.
 */
package com.mivorio.dev542436.app514676;

final class Radio252433$17 implements Runnable {
@Override
public final void run() {
radio.removeDialog(3);
radio.clearTrackInfoState();
radio.stopSeekUpdates();
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
radio.bindTrackInfoViews();
radio.showingTrackInfo = true;
radio.showDialog(2);
}
	final Radio252433 radio;
	final AudioItem item;
	Radio252433$17(Radio252433 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
