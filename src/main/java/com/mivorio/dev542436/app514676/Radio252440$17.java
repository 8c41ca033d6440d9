package com.mivorio.dev542436.app514676;

final class Radio252440$17 implements Runnable {
	final Radio252440 radio;
	final AudioItem item;

	Radio252440$17(Radio252440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio252440.access$5200(radio);
		Radio252440.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252440.access$5000(radio);
		// Set before showDialog so the dialog's setup sees it.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
