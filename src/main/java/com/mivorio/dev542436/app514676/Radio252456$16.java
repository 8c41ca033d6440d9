/*
 * Listener that, when track details arrive, removes dialog 3, fills the owner's info fields from
 * the stored item and the details, and shows dialog 2 with trackInfoDialogPending set. Null
 * details leave artist, album and genre empty, and the comment is always cleared.
 */
package com.mivorio.dev542436.app514676;

final class Radio252456$16 implements TrackDetailsListener {
	final Radio252456 owner;
	final AudioItem item;

	Radio252456$16(Radio252456 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		this.owner.removeDialog(3);
		com.mivorio.dev542436.app514676.Radio252456.access$5200(this.owner);
		this.owner.infoTitle = this.item.title;
		if ((details == null)) {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		} else {
			this.owner.infoArtist = details.artist;
			this.owner.infoAlbum = details.album;
			this.owner.infoGenre = details.genre;
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		com.mivorio.dev542436.app514676.Radio252456.access$5000(this.owner);
		this.owner.trackInfoDialogPending = true;
		com.mivorio.dev542436.app514676.Radio252456.access$5400(this.owner);
		this.owner.showDialog(2);
		return;
	}
}
