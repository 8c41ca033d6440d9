package com.mivorio.dev542436.app514676;

//UI thread function to display track info and stop the "finding" progress dialog
final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Radio252396 radio;
		
	ShowTrackInfoRunnable(Radio252396 inst, AudioItem track)
	{
		radio = inst;
		item = track;
	}

	@Override
	public final void run()
	{
		//stop showing progress
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();
		radio.resetShoutcastInfo();

		//display info
		radio.trackInfoTitle = item.title;
		// No lookup result exists on this path, so these fields are always cleared and the dialog
		// shows only the item's title and description.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
