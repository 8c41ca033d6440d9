/*
 * When track info arrives, closes dialog 3 and the loading dialog and fills the radio's track-info
 * fields from the item and the result, using empty strings when the result is null. It then
 * refreshes the playback UI, calls resetTrackInfo after the fields are set, and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252366$16
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio252366.dismissLoadingDialog(radio);
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252366.updatePlaybackUi(radio);
		radio.showingTrackInfo = true;
		Radio252366.resetTrackInfo(radio);
		radio.showDialog(2);
	}

	final Radio252366 radio;
	final AudioItem item;

	Radio252366$16( Radio252366 radio2, AudioItem audioitem)
	{
		radio = radio2;
		item = audioitem;
	}
}
