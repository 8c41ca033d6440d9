/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast cleared to empty strings.
 */
package com.mivorio.dev542436.app514676;

final class Radio252407ShowInfoRunnable implements Runnable
{
	final Radio252407 this$0;
	final AudioItem val$item;

	Radio252407ShowInfoRunnable(Radio252407 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Any running track info load is stopped before the fields are filled and dialog 2 is
		// shown.
		this$0.stopTrackInfoLoad();
		this$0.prepareTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
