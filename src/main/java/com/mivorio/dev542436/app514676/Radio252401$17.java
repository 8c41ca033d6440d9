/*
 * Runnable that closes dialog 3 and opens dialog 2 for one audio item with only its title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev542436.app514676;

	final class Radio252401$17 implements Runnable {
		final Radio252401 radio;
		final AudioItem audioItem;

		Radio252401$17(Radio252401 radio, AudioItem audioItem) {
			this.radio = radio;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
            Radio252401.access$5200(this.radio);
            // Unlike the track info listener, this calls access$5400 before the fields are set.
            Radio252401.access$5400(this.radio);
			this.radio.trackInfoTitle = this.audioItem.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.audioItem.description;
            Radio252401.access$5000(this.radio);
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}
