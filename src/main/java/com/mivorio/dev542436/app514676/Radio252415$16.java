/*
 * Fills the activity's track-info fields from a TrackInfo callback for the captured item, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252415$16 implements com.mivorio.dev542436.app514676.TrackInfoListener {
	final Radio252415 mainActivity;
	final AudioItem audioItem;
	
	Radio252415$16(Radio252415 mainActivity, final AudioItem audioItem) {
		this.mainActivity = mainActivity;
		this.audioItem = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		mainActivity.removeDialog(3);
		Radio252415.saveListState(mainActivity);
		mainActivity.trackInfoTitle = audioItem.title;
		// A null trackInfo sets artist, album and year to empty strings, so values from an earlier
		// track are overwritten rather than kept.
		if (trackInfo != null) {
			mainActivity.trackInfoArtist = trackInfo.artist;
			mainActivity.trackInfoAlbum = trackInfo.album;
			mainActivity.trackInfoYear = trackInfo.year;
		}
		else {
			mainActivity.trackInfoArtist = "";
			mainActivity.trackInfoAlbum = "";
			mainActivity.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both branches.
		mainActivity.trackInfoShoutcast = "";
		mainActivity.trackInfoDescription = audioItem.description;
		Radio252415.restoreListPosition(mainActivity);
		mainActivity.showingTrackInfo = true;
		Radio252415.syncPlaybackState(mainActivity);
		mainActivity.showDialog(2);
	}
}
