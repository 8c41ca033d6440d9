package com.mivorio.dev542436.app514676;

//listener that shows the fetched track info
final class TrackInfoDialogListener implements TrackInfoListener
{
	final AudioItem item;
	final Radio252396 radio;

	TrackInfoDialogListener(Radio252396 inst, AudioItem track)
	{
		radio = inst;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		//stop showing progress
		radio.removeDialog(3);
		// The lookup is cancelled before the fields are filled, so a later result cannot overwrite
		// them.
		radio.cancelTrackInfoLookup();

		//if we got info, display it
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// Empty strings stop the dialog from showing the previous track's artist, album or
			// year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = ""; //clear shoutcast info when showing regular track info
		radio.trackInfoDescription = item.description;
		// The fields are updated before showDialog so the dialog opens with current values.
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetShoutcastInfo();
		radio.showDialog(2);
	}
}
