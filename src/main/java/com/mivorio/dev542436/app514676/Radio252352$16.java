/*
 * Handles track info for one audio item by removing dialog 3 and the start-button progress dialog.
 * It fills the owner's track fields from trackInfo, using empty strings when trackInfo is null,
 * and takes the title and description from the item. It then formats the text, updates the cover
 * view and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252352$16
	implements TrackInfoListener
{
	final Radio252352 owner;
	final AudioItem item;

	Radio252352$16(Radio252352 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissStartBtnProgressDialog();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
		}
		else
		{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.GetTrackInfoDialogFormattedText();
        owner.showingTrackInfo = true;
        owner.updateCoverView();
        owner.showDialog(2);
	}
}
