/*
 * Shows the item's title and description with artist, album, year and shoutcast fields cleared,
 * after removing dialog 3, then refreshes the now-playing UI and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252454$17 implements Runnable {
	final Radio252454 activity;
	final AudioItem item;

	Radio252454$17(Radio252454 arg0, AudioItem audioitem) {
		this.activity = arg0;
		this.item = audioitem;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.saveListPosition();
		activity.restoreListPosition();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateNowPlayingUi();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
