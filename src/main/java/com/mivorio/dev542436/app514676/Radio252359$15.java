/*
 * Listener for one audio item's stream info download. On success it passes the item and its stats
 * to Radio252359.access$3100. On failure it keeps the failure text in lastBadHtml, but only for
 * error codes -3 and -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252359$15 implements StreamInfoTask2.DownloadListener2 {
	final Radio252359 radio;
	final AudioItem item;

	Radio252359$15(final Radio252359 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackDataReady(final StreamStats info) {
		Radio252359.access$3100(this.radio, item, info);
	}

	@Override
	public final void onFailed(final String s, final int error) {
		if (error == -3 || error == -1) {
			this.radio.lastBadHtml = s;
		}
	}
}
