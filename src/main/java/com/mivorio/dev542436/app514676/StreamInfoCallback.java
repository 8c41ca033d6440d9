package com.mivorio.dev542436.app514676;

/*
 * Receives the stream stats for an item and shows its track info. For some error
 * codes the html that came back is kept.
 */
final class StreamInfoCallback implements StreamStatsDownloader.DownloadListener2 {
	// constructor maintains final references to parameters
	StreamInfoCallback(Radio252367 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio252367 radio;
	final AudioItem item;
	
	@Override
	public final void onStatsLoaded(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	// see Radio252367.showTrackInfo
	@Override
	public final void onHtmlError(String htmlCode, int statusCode) {
		// Only status codes -3 and -1 keep the returned html in lastBadHtml; other codes drop it.
		if (statusCode == -3 || statusCode == -1) radio.lastBadHtml = htmlCode;
	};
}
