package com.mivorio.dev542436.app514676;

/**
 * Receives stream info results for one AudioItem and passes them on to radio with that item.
 */
final class Radio252440$15	implements StreamInfoTask2.DownloadListener2 {
	final Radio252440 radio;
	final AudioItem item;

	Radio252440$15(Radio252440 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamStats infoHolder) {
		Radio252440.access$3100(radio, item, infoHolder);
	}

	@Override
	public final void onError(final String badUrl, final int errCode) {
		// Remember the failing URL for these error codes
		if ( errCode == -3 ||
		     errCode == -1 ) {
			radio.lastBadUrl = badUrl;
		}
	}
}
