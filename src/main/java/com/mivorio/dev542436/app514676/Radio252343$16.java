/*
 * Fills the radio's track info fields when a lookup answers for one item: dialog 3 is removed and
 * state reset, title and description come from the item, and artist, album and year come from the
 * info, or are blank when it is null, before dialog 2 is shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252343$16
	implements TrackInfoListener
{

	Radio252343$16(Radio252343 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}

	final Radio252343 radio;
	final AudioItem item;
}
