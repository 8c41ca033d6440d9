/*
 * Fills the activity's track-info fields for one item when a TrackInfoListener result arrives,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item; artist, album
 * and year come from trackInfo, or are blank when it is null. The fields are bound to views before
 * the dialog is prepared and shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252390$16 implements TrackInfoListener
{
	final Radio252390 activity;
	final AudioItem item;

	Radio252390$16(Radio252390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.bindTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
