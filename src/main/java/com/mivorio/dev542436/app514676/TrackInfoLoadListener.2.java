/*
 * Once track info arrives, removes dialog 3 and shows dialog 2 with the title and description from
 * the AudioItem and artist, album and year from the result.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio252426 outer;
	final AudioItem item;
	

	TrackInfoLoadListener(Radio252426 r, AudioItem t) {
		outer = r;
		item = t;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.updateAppTitle();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} 
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.initTrackButtons();

		outer.showingTrackInfo = true;
		outer.updatePlayerControls();
		outer.showDialog(2);
	}

}
