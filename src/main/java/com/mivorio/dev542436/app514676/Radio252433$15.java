/*
 * Forwards download stats for the captured item to radio.showTrackInfo; on error, keeps the
 * returned html in radio.lastBadHtml only for response codes -3 and -1, and ignores all other
 * codes.
 */
package com.mivorio.dev542436.app514676;

final class Radio252433$15 implements Downloader.DownloadListener2 {
@Override
public final void onStatsReceived(StreamStats stats) {
radio.showTrackInfo(item, stats);
}

@Override
public final void onError(String html, int responseCode) {
if (responseCode == -3 || responseCode == -1) {
    radio.lastBadHtml = html;
}
}
	final Radio252433 radio;
	final AudioItem item;
	Radio252433$15(Radio252433 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
