/*
 * Receives track info for one audio item, closes dialog 3, fills the radio's trackInfo fields and
 * opens dialog 2. Title and description come from the item, and artist, album and year come from
 * trackInfo. A null trackInfo blanks those three fields so that the dialog still opens.
 */
package com.mivorio.dev542436.app514676;

	final class Radio252401$16 implements TrackInfoListener {
		final Radio252401 radio;
		final AudioItem audioItem;

		Radio252401$16(Radio252401 radio, AudioItem audioItem) {
			this.radio = radio;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo) {
			this.radio.removeDialog(3);
            Radio252401.access$5200(this.radio);
			this.radio.trackInfoTitle = this.audioItem.title;
			if(trackInfo != null) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}

			// The shoutcast field is cleared whether or not track info arrived.
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.audioItem.description;
            Radio252401.access$5000(this.radio);
			this.radio.showingTrackInfo = true;
            Radio252401.access$5400(this.radio);
			this.radio.showDialog(2);
		}
	}
