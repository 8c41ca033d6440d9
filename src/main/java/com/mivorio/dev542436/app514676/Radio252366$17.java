/*
 * Shows track info without a lookup result: closes dialog 3 and the loading dialog, calls
 * resetTrackInfo before setting fields, keeps only the item's title and description with the other
 * fields emptied, then opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252366$17
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio252366.dismissLoadingDialog(radio);
		Radio252366.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio252366.updatePlaybackUi(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio252366 radio;
	final AudioItem item;

	Radio252366$17(Radio252366 radio2,  AudioItem audioitem)
	{
		radio = radio2;
		item = audioitem;
	}
}
