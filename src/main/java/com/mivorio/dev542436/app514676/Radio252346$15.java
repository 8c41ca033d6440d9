/*
 * Passes stream stats for one audio item to Radio252346 to show its track info; on error codes -3
 * or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoCallback implements StreamStatsRequest.DownloadListener2 {
	final Radio252346 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio252346 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String badHtml, int responseCode) {
		if (responseCode == -3
				|| responseCode == -1) {
			radio.lastBadHtml = badHtml;
		}
	}
}
