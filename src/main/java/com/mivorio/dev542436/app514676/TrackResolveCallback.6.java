package com.mivorio.dev542436.app514676;

// Receives stream info and HTML results for an audio item shown in Radio252438

final class TrackResolveCallback implements TrackResolver.DownloadListener2
{
	final Radio252438 radio;
	final AudioItem item;
	
	TrackResolveCallback(
			Radio252438 radio,
			AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onStreamStats(StreamStats stats)
    {
    	radio.showTrackInfo( item, stats );
    }

	@Override
	public final void onHtmlResult(String htmlBuffer, int result)
	{
		// Only results -3 and -1 store the HTML. Any other code keeps the previous lastBadHtml.
		if ((result == -3 ||
			result == -1))
		{
			radio.lastBadHtml = htmlBuffer;
		}
		
	}
}
