/*
 * Receives stream info download results for one item: statistics go to the radio's showTrackInfo,
 * and page text that arrives with result code -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252343$15 implements StreamInfoTask2.DownloadListener2
{

	Radio252343$15(Radio252343 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsDownloaded(StreamStats stats) { this.radio.showTrackInfo(item, stats); }

	@Override
	public final void onDownloadResult(String html, int code)
	{
		if ((code == -3) || (code == -1))
			radio.lastBadHtml = html;
	}

	final Radio252343 radio;
	final AudioItem item;
}
