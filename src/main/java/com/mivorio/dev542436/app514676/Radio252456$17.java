/*
 * Runnable that removes dialog 3, fills the owner's info fields from the stored item alone with
 * artist, album, genre and comment left empty, then shows dialog 2 with trackInfoDialogPending
 * set; access$5400 runs before the fields are set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252456$17 implements Runnable {
	final Radio252456 owner;
	final AudioItem item;

	Radio252456$17(Radio252456 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		com.mivorio.dev542436.app514676.Radio252456.access$5200(this.owner);
		com.mivorio.dev542436.app514676.Radio252456.access$5400(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		com.mivorio.dev542436.app514676.Radio252456.access$5000(this.owner);
		this.owner.trackInfoDialogPending = true;
		this.owner.showDialog(2);
		return;
	}
}
