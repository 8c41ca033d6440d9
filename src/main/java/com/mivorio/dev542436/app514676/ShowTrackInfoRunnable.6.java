/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank. It first removes the progress dialog, then sets the fields, and
 * finally shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;

	ShowTrackInfoRunnable(Radio252450 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Radio252450.access$5200(radio);
		Radio252450.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio252450.access$5000(radio);

		radio.showingTrackInfo = true;

		// 2: track info dialog
		radio.showDialog(2);
	}

	final Radio252450 radio;
}
