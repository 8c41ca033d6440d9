/*
 * Passes resolved stream stats to the page's track-info display.
 */
package com.mivorio.dev542436.app514676;

final class TrackResolveCallback implements StreamDownloader.DownloadListener2 {

	final Radio252364 radio;
	final AudioItem item;

	TrackResolveCallback(Radio252364 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(StreamStats streamStats) {
		radio.showTrackInfo(item, streamStats);
	}

	@Override
	public final void onTrackError(String messageHtml, int errCode) {
		// Only error codes -3 and -1 keep the message HTML in lastBadHtml; other errors are
		// ignored.
		if (errCode == -3 || errCode == -1) {
			radio.lastBadHtml = messageHtml;
		}
	}
}
