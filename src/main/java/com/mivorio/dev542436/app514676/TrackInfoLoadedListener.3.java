/*
 * Once track info arrives, closes dialog 3 on the enclosing Radio252386, fills its track fields
 * from the audio item and the loaded info, runs the access$ hooks and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Radio252386 outer;
	final AudioItem val$item;

	TrackInfoLoadedListener(Radio252386 radio, AudioItem audioItem) {
		outer = radio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Radio252386.access$5200(outer);
		outer.trackTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year left blank rather than
		// null.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;
		Radio252386.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio252386.access$5400(outer);
		outer.showDialog(2);
	}
}
