/*
 * Shows the track info dialog for one audio item using only its title and description, with
 * artist, album, year and the shoutcast field left empty.
 */
package com.mivorio.dev542436.app514676;

final class Radio252425$17 implements Runnable {
	final Radio252425 owner;
	final AudioItem item;
	
	Radio252425$17(Radio252425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove previous 'wait' dialog
		owner.removeDialog(3);

		owner.resetTrackInfo();

		// This refresh runs right after the reset, ahead of the field assignments below.
		owner.updateTrackInfoViews();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.prepareTrackInfo();

		owner.showingTrackInfo = true;

		// track info dialog
		owner.showDialog(2);
	}
}
