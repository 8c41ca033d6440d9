package com.mivorio.dev542436.app514676;

final class Radio252394$17 implements Runnable
{
	final Radio252394 outer;
	final AudioItem item;

	Radio252394$17( Radio252394 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the panel the same way as a null track-info result: title and description from the
		// item, the rest blank.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.resetInactivityTimer();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist ="";
		outer.trackInfoAlbum ="";
		outer.trackInfoYear ="";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoPanel();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
