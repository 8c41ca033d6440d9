/*
 * Receives the outcome of a stream-info lookup for one item: success shows the stats in the
 * activity, while error codes -3 or -1 store the returned HTML in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev542436.app514676;

final class Radio252390$15 implements StreamInfoTask2.DownloadListener2
{
	final Radio252390 activity;
	final AudioItem item;

	Radio252390$15( Radio252390 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(StreamStats stats)
	{
		this.activity.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onResolveError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			this.activity.lastBadHtml = html;
	}
}
