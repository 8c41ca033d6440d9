/*
 * Shows track info for one item with only its title and description, clearing artist, album, year
 * and shoutcast, then opens dialog 2 after removing dialog 3. Here showTrackInfo runs before the
 * fields are set, not after.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio252346 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio252346 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfo();
		radio.showTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
