/*
 * Listener for a stream stats request on one audio item. Received stats go with the item to
 * Radio252401.access$3100, and errors with code -3 or -1 record the url in the radio's lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

	final class Radio252401$15 implements StreamInfoTask2.DownloadListener2 {
		final Radio252401 radio;
		final AudioItem audioItem;

		Radio252401$15(Radio252401 radio, AudioItem audioItem) {
			this.radio = radio;
			this.audioItem = audioItem;
		}

		@Override
		public final void onStatsReceived(StreamStats stats) {
            Radio252401.access$3100(this.radio, this.audioItem, stats);
		}

		@Override
		public final void onError(String url, int errorCode) {
			// Any other error code is ignored.
			if(errorCode == -3 || errorCode == -1) {
				this.radio.lastBadUrl = url;
			}

		}
	}
