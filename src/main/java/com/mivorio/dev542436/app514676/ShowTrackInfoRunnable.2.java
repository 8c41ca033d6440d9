/*
 * Runnable that swaps the owner's progress dialog for track-info dialog 2 for one item, filling
 * only title and description and blanking every other track-info field.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Radio252377 owner;
	
	ShowTrackInfoRunnable(Radio252377 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
