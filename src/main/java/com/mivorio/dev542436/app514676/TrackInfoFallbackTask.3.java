/*
 * Shows the track-info dialog for an item that has no fetched metadata. It closes dialog 3, clears
 * the owner's track fields so only the item's title and description are filled, refreshes the
 * views and then opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoFallbackTask implements Runnable {

	private final Radio252428 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(final Radio252428 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3: progress, dialog 2: track info.
		owner.removeDialog(3);
        Radio252428.clearTrackInfoViews(owner);
        Radio252428.updateTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252428.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
