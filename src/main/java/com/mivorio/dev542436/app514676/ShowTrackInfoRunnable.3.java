/*
 * Runnable for the enclosing Radio252386 that closes dialog 3, runs the access$5200 and
 * access$5400 hooks, fills the track fields from the audio item's title and description with the
 * rest blanked, runs access$5000 and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio252386 outer;
	final AudioItem val$item;

	ShowTrackInfoRunnable(Radio252386 radio, AudioItem audioItem) {
		outer = radio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio252386.access$5200(outer);
		Radio252386.access$5400(outer);
		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;
		Radio252386.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
