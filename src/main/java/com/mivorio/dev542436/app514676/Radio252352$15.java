/*
 * Passes stream statistics for one audio item to the owner's FetchShoutcastRadioInfoResponse, and
 * on error code -3 or -1 stores the failing string in the owner's lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252352$15
	implements StreamInfoTask2.DownloadListener2
{
	final Radio252352 owner;
	final AudioItem item;

	Radio252352$15(Radio252352 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamStats(StreamStats streamStats)
	{
		owner.FetchShoutcastRadioInfoResponse(item, streamStats);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			owner.lastBadUrl = s;
		}
	}
}
