/*
 * Handles fetched track info for one audio item: clears old fields, fills title and description
 * from the item, then refreshes the views and opens the track info dialog.
 */
package com.mivorio.dev542436.app514676;

final class Radio252425$16 implements TrackInfoListener {
	final Radio252425 owner;
	final AudioItem item;
	
	Radio252425$16(Radio252425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}		

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// remove previous 'wait' dialog
		owner.removeDialog(3);

		owner.resetTrackInfo();

		owner.trackTitle = item.title;
		// With null info the dialog still opens, with artist, album and year left empty.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.prepareTrackInfo();

		owner.showingTrackInfo = true;

		owner.updateTrackInfoViews();

		// track info dialog
		owner.showDialog(2);
	}
}
