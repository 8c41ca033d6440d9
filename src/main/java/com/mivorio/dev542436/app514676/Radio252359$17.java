/*
 * Shows dialog 2 for an item without looked-up details: only the title and description come from
 * the item, and the other fields are blanked. Here access$5400 runs before the fields are filled.
 */
package com.mivorio.dev542436.app514676;

final class Radio252359$17 implements Runnable {
	final Radio252359 radio;
	final AudioItem item;

	Radio252359$17(final Radio252359 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		radio.removeDialog(3);
		Radio252359.access$5200(radio);
		Radio252359.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252359.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
