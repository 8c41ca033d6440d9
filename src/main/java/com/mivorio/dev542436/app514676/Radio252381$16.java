package com.mivorio.dev542436.app514676;

final class Radio252381$16 implements TrackInfoListener {
	final Radio252381 owner;
	final AudioItem item;

	Radio252381$16(final Radio252381 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Radio252381.clearTrackInfo(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are set to empty strings. The title and
			// description still come from the item.
			String empty = "";
			owner.infoArtist = empty;
			owner.infoAlbum = empty;
			owner.infoYear = empty;
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Radio252381.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio252381.resetTrackInfoState(owner);
		owner.showDialog(2);
	}
}
