/*
 * Stream-stats listener tied to one Radio252348 instance and AudioItem: stats are passed on with
 * the item, and errors with code -3 or -1 store their text in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

// Create listener
final class Radio252348$15 implements StreamStatsDownloader.DownloadListener2{
	
	final Radio252348 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onStreamStats(StreamStats streamstats)
	{
        Radio252348.access$3100(this$0, val$item, streamstats);
	}
	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
	}
	
	Radio252348$15(Radio252348 radio252348, AudioItem audioitem)
	{
		
		super();
		
		this$0 = radio252348;
		
		val$item = audioitem;
	}
}
