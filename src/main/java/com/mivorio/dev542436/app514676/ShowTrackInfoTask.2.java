/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left blank, then marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoTask implements Runnable {
	
	final Radio252376 activity;
	final AudioItem    audioItem;
	
	ShowTrackInfoTask(Radio252376 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The scroll position is saved and restored at once, before the fields change.
		activity.saveScrollPosition();
		activity.restoreScrollPosition();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateFromService();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
