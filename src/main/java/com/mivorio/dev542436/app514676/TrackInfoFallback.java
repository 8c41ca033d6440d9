/*
 * Runnable that shows track details using only the audio item's title and description. It blanks
 * the other track fields, swaps in the play and close buttons, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoFallback implements Runnable {
	final Radio252362 activity;
	final AudioItem item;

	TrackInfoFallback(final Radio252362 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removePlayButton();
		activity.addCloseButton();
		activity.trackTitle = item.title;
		activity.trackAlbum = (activity.trackArtist = (activity.trackYear = ""));
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.addPlayButton();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
