/*
 * Shows dialog 2 for one audio item using only its title and description, after clearing artist,
 * album, year and shoutcast. Unlike the track-info listener, it updates the cover view before
 * setting these fields.
 */
package com.mivorio.dev542436.app514676;

final class Radio252352$17
	implements Runnable
{
	final Radio252352 owner;
	final AudioItem item;

	Radio252352$17(Radio252352 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissStartBtnProgressDialog();
		owner.updateCoverView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.GetTrackInfoDialogFormattedText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
