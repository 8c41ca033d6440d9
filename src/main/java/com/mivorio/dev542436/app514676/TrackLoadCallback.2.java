/*
 * Passes loaded stream stats, together with its item, on to the radio object. It keeps the
 * downloaded HTML in lastBadHtml when the result code is -3 or -1.
 */
package com.mivorio.dev542436.app514676;

final class TrackLoadCallback implements StreamStatsFetcher.DownloadListener2 {
	final AudioItem item;

	TrackLoadCallback(Radio252450 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(StreamStats stats) {
		Radio252450.access$3100(radio, item, stats);
	}

	@Override
	public final void onDownloadResult(String html, int downloadResult) {
		// Any other result code leaves lastBadHtml unchanged.
		if (downloadResult == -3 || downloadResult == -1) {
			radio.lastBadHtml = html;
		}
	}

	final Radio252450 radio;
}
