/*
 * Shows dialog 2 for the captured item with only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev542436.app514676;

final class Radio252415$17 implements Runnable {
	final Radio252415 mainActivity;
	final AudioItem audioItem;
	
	Radio252415$17(Radio252415 mainActivity, final AudioItem audioItem) {
		this.mainActivity = mainActivity;
		this.audioItem = audioItem;
	}
	
	
	@Override
	public final void run() {
		mainActivity.removeDialog(3);
		Radio252415.saveListState(mainActivity);
		// Here syncPlaybackState runs before the fields are set, whereas Radio252415$16 calls it
		// after restoreListPosition.
		Radio252415.syncPlaybackState(mainActivity);
		mainActivity.trackInfoTitle = audioItem.title;
		mainActivity.trackInfoArtist = "";
		mainActivity.trackInfoAlbum = "";
		mainActivity.trackInfoYear = "";
		mainActivity.trackInfoShoutcast = "";
		mainActivity.trackInfoDescription = audioItem.description;
		Radio252415.restoreListPosition(mainActivity);
		mainActivity.showingTrackInfo = true;
		mainActivity.showDialog(2);
	}
}
