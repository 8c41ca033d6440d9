/*
 * Takes the item's title and description, and the lookup result's artist, album and year, into
 * Radio252438's cleared track fields, then removes dialog 3, binds the fields and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

// Fills Radio252438's track info from the looked-up info and shows it

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio252438 radio;
	final AudioItem item;
	
	TrackInfoCallback(
			Radio252438 radio,
			AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog( 3 );
		
		radio.resetTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Every field is set before binding, so the dialog shows the new values.
		radio.bindTrackInfo();
		
		radio.showingTrackInfo = true;
		radio.updateTrackInfoState();
		radio.showDialog( 2 );
	}
}
