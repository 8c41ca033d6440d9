/*
 * Fills the activity's track-info fields from the item and the TrackInfo it receives, with empty
 * artist, album and year when that is null, then marks track info as showing and swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Radio252376 activity;
	final AudioItem    audioItem;
	
	TrackInfoCallback(Radio252376 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.saveScrollPosition();
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateFromService();
		activity.showingTrackInfo = true;
		// Restored after updateFromService here, whereas ShowTrackInfoTask restores before
		// changing any fields.
		activity.restoreScrollPosition();
		activity.showDialog(2);
	}
}
