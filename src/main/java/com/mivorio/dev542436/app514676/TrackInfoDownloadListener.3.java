/*
 * Receives the result of a stream-stats download: on success it passes the stats and item to the
 * radio's showTrackInfo, and for error codes -3 or -1 it keeps the message in radio.lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoDownloadListener implements
		StreamStatsDownloader.DownloadListener2 {
	final Radio252446 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio252446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamStats(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			this.radio.lastBadHtml = message;
		}
	}
}
