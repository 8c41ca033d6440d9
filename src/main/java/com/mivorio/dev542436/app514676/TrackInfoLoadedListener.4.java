/*
 * Fills the owner's track-info fields from a lookup result and opens dialog 2; unlike
 * TrackInfoFallbackTask, it calls updateTrackInfoState after refreshing the views instead of
 * before.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadedListener implements TrackInfoListener {

	private final Radio252428 owner;
	private final AudioItem item;
	
	TrackInfoLoadedListener(final Radio252428 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3: progress, dialog 2: track info.
		owner.removeDialog(3);
		Radio252428.clearTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio252428.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio252428.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
	
}
