package com.mivorio.dev542436.app514676;

final class Radio252394$16 implements TrackInfoListener
{
	final Radio252394 outer;
	final AudioItem item;

	Radio252394$16( Radio252394 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo parsed )
	{
		// Dialog 3 is dismissed and the request cancelled before the panel is filled.
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// A null parse blanks artist, album and year. Title and description always come from the
		// item.
		if ( parsed != null )
		{
			outer.trackInfoArtist =parsed.artist;
			outer.trackInfoAlbum =parsed.album;
			outer.trackInfoYear =parsed.year;
		} else
		{
			outer.trackInfoArtist ="";
			outer.trackInfoAlbum ="";
			outer.trackInfoYear ="";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoPanel();
		outer.showingTrackInfo = true;
		outer.resetInactivityTimer();
		outer.showDialog(2);
	}
}
