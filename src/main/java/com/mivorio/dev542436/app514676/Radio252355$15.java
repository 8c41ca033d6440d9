/*
 * Stream-stats callback bound to one radio screen and audio item: stats go to
 * Radio252355.access$3100, error codes -3 and -1 keep the HTML in lastBadHtml, and other errors
 * are ignored.
 */
package com.mivorio.dev542436.app514676;

final class Radio252355$15 implements StreamStatsDownloader.DownloadListener2 {
	final Radio252355 radio;
	final AudioItem   item;	
	
	Radio252355$15(Radio252355 radio, AudioItem item) {
		 this.radio = radio;
		 this.item = item;
	}

	@Override
	public final void onStreamStats(StreamStats streamStats) {
		Radio252355.access$3100(radio, item, streamStats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}	
	}
}
