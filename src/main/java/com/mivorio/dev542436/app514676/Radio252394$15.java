package com.mivorio.dev542436.app514676;

final class Radio252394$15 implements StreamInfoTask2.DownloadListener2
{
	final Radio252394 outer;
	final AudioItem item;

	Radio252394$15( Radio252394 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatsDownloaded( StreamStats stats )
	{
		outer.onStreamStats(item, stats);
	}

	@Override
	public final void onDownloadResult(String url, int code)
	{
		// Only result codes -3 and -1 record the URL. Any other code leaves lastBadHtml unchanged.
		if ( code == -3 || code == -1 )
		{
			outer.lastBadHtml = url;
		}
	}
}
