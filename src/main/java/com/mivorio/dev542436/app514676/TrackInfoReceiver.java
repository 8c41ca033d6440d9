/*
 * Receives track info for one item and shows it in the owner's dialog 2: title and description
 * always come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoReceiver implements TrackInfoListener
{
	final AudioItem item;
	final Radio252377 owner;
	
	TrackInfoReceiver(Radio252377 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left over from an earlier item
		// are not shown.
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
}
