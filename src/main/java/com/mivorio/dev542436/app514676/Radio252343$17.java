/*
 * Shows track info for one item without looked-up metadata: dialog 3 is removed, the artist,
 * album, year and shoutcast fields are blanked, and title and description come from the item.
 */
package com.mivorio.dev542436.app514676;

final class Radio252343$17
	implements Runnable
{

	Radio252343$17(Radio252343 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Unlike the listener variant, the refresh runs before the new field values are set.
		radio.refreshTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}

	final Radio252343 radio;
	final AudioItem item;
}
