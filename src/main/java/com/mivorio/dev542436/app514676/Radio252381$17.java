/*
 * Shows track info for an AudioItem that has only a title and description. It removes dialog 3,
 * clears and resets stored track info, blanks artist, album, year and shoutcast, refreshes the
 * views, then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252381$17 implements Runnable {
	final Radio252381 owner;
	final AudioItem item;

	Radio252381$17(final Radio252381 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Radio252381.clearTrackInfo(owner);
		Radio252381.resetTrackInfoState(owner);
		owner.infoTitle = item.title;
		String empty = "";
		owner.infoArtist = empty;
		owner.infoAlbum = empty;
		owner.infoYear = empty;
		owner.infoShoutcast = empty;
		owner.infoDescription = item.description;
		Radio252381.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
