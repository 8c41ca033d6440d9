/*
 * Runnable that removes dialog 3, refreshes the title and player controls, fills the track info
 * from the AudioItem alone with the other fields blank, rebuilds the track buttons and shows
 * dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoFallbackTask implements Runnable {
	final Radio252426 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Radio252426 r, AudioItem t) {
		outer = r;
		item = t;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateAppTitle();
		outer.updatePlayerControls();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.initTrackButtons();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
