/*
 * Fills the activity's track info fields when loading finishes for one item, then updates the
 * views and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252407TrackInfoListener implements TrackInfoListener
{
	final Radio252407 this$0;
	final AudioItem val$item;

	Radio252407TrackInfoListener(Radio252407 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoad();
		this$0.trackInfoTitle = val$item.title;
		// A null result sets artist, album and year to empty strings rather than null; title and
		// description always come from the item.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Unlike the show-info runnable, prepareTrackInfo runs here after the fields are set and
		// the views updated.
		this$0.prepareTrackInfo();
		this$0.showDialog(2);
	}
}
