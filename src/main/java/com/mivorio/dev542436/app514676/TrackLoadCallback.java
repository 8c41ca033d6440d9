package com.mivorio.dev542436.app514676;

final class TrackLoadCallback implements StreamInfoTask2.DownloadListener2 {
	private final Radio252351 radio;
	private final AudioItem item;
	
	TrackLoadCallback(Radio252351 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onStatsLoaded(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onLoadFailed(String downloadedContent, int reason) {
		// Only reasons -3 and -1 keep the downloaded content in radio.lastBadHtml. Every other
		// reason is ignored.
		switch (reason) {
		case -3:
		case -1:
			radio.lastBadHtml = downloadedContent;
			break;

		default: 
			break;
		}
	}
}
