/*
 * Forwards stream stats for one audio item to Radio252366.showTrackInfo; on error codes -3 or -1
 * it keeps the returned text in the radio's lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252366$15
	implements StreamInfoTask2.DownloadListener2
{

	@Override
	public final void onStreamStats(StreamStats streamstats)
	{
		Radio252366.showTrackInfo(radio, item, streamstats);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		if(i == -3 || i == -1)
			radio.lastBadHtml = s;
	}

	final Radio252366 radio;
	final AudioItem item;

	Radio252366$15( Radio252366 radio2, AudioItem audioitem)
	{
		radio = radio2;
		item = audioitem;
	}
}
