/*
 * Relays stream downloader callbacks for one track to the radio: stats are shown for that item,
 * and the info URL is kept only for transfer results -3 or -1.
 */
package com.mivorio.dev542436.app514676;

//callback to receive stream info
final class TrackResolveCallback implements StreamDownloader.DownloadListener2
{
	final AudioItem item;
	final Radio252396 radio;

	TrackResolveCallback(Radio252396 inst, AudioItem track)
	{
		radio = inst;
		item = track;
	}

	@Override
	public final void onStreamStats(StreamStats stats)
	{
		radio.showStreamStats(item, stats);
	}

	@Override
	public final void onTransferResult(String infoUrl, int lastTransfer)
	{
		if ((lastTransfer == -3) || (lastTransfer == -1))
		{
			radio.infoUrl = infoUrl;
		}
	}
}
