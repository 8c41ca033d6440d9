package com.mivorio.dev542436.app514676;

final class Radio252453$16
	implements TrackInfoListener
{
	final Radio252453            this$0;
	final com.mivorio.dev542436.app514676.AudioItem val$item;

	Radio252453$16(final Radio252453 radio252453, final AudioItem paramAudioItem)
	{
		this$0 = radio252453;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed and any pending load is cancelled before dialog 2 is shown.
		this$0.removeDialog(3);
		Radio252453.cancelTrackInfoLoad(this$0);
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year are blanked so values from an earlier item do
		// not remain.
		if (paramTrackInfo != null)
		{
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Views are refreshed before showingTrackInfo is set and dialog 2 is shown.
		Radio252453.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Radio252453.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
