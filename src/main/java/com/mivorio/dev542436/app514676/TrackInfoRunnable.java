/*
 * Clears the track fields, keeps only the item's title and description, and blanks the rest, then
 * binds them and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

// Shows Radio252438's track info using only the audio item's own data

final class TrackInfoRunnable implements Runnable
{
	final Radio252438 radio;
	final AudioItem item;
	
	TrackInfoRunnable(
			Radio252438 radio,
			AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

 	@Override
	public final void run()
	{
		radio.removeDialog( 3);
		
		radio.resetTrackInfo();
		
		// Runs before the fields are filled and before showingTrackInfo becomes true, unlike
		// TrackInfoCallback, which calls it afterwards.
		radio.updateTrackInfoState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.bindTrackInfo();
			
		radio.showingTrackInfo = true;
		radio.showDialog( 2);
	}
}
