/*
 * When track info arrives for an item, it removes dialog 3, fills the activity's track-info fields
 * from the item and the received info, refreshes the now-playing UI and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252454$16 implements TrackInfoListener {
	final Radio252454 activity;
	final AudioItem item;

	Radio252454$16(Radio252454 radio252454,
			AudioItem audioitem) {
		this.activity = radio252454;
		this.item = audioitem;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		activity.removeDialog(3);
		// The list position is saved before the fields and UI change and restored afterwards.
		activity.saveListPosition();
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared so that values from an earlier
		// track are not shown.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateNowPlayingUi();
		activity.showingTrackInfo = true;
		activity.restoreListPosition();
		activity.showDialog(2);
	}
}
