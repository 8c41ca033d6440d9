/*
 * Fills the outer object's track-info fields for the captured item from a lookup result and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252404$16 implements TrackInfoListener
{
	final Radio252404 outer;
	final AudioItem item;

	Radio252404$16(Radio252404 outer, AudioItem audioItemArg)
	{
		this.outer = outer;
		item = audioItemArg;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Radio252404.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// Title and description always come from the item; a null result only blanks artist, album
		// and year.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio252404.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio252404.access$5400(outer);
		outer.showDialog(2);
	}
}
