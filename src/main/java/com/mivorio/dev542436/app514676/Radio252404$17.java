/*
 * Runnable that shows track info for the captured item using only its title and description. It
 * blanks the other fields before setting showingTrackInfo and showing dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252404$17
	implements Runnable
{
	final Radio252404 outer;
	final AudioItem item;

	Radio252404$17(Radio252404 outer, AudioItem audioItemArg)
	{
		this.outer = outer;
		item = audioItemArg;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio252404.access$5200(outer);
		Radio252404.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio252404.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
