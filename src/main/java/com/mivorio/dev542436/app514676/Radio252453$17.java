package com.mivorio.dev542436.app514676;

final class Radio252453$17
	implements Runnable
{
	final Radio252453            this$0;
	final com.mivorio.dev542436.app514676.AudioItem val$item;

	Radio252453$17(final Radio252453 radio252453, final AudioItem paramAudioItem)
	{
		this$0 = radio252453;
		val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// This shows the item's own title and description with every other field blank.
		this$0.removeDialog(3);
		Radio252453.cancelTrackInfoLoad(this$0);
		// Here the dialog is prepared before the fields are filled, unlike the track-info listener
		// path.
		Radio252453.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio252453.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
