/*
 * Passes stream-resolver callbacks for one audio item on to Radio252391: stats are shown as track
 * info, and a failure with reason code -3 or -1 records the bad URL in radio.lastBadUrl, while
 * other codes are ignored.
 */
package com.mivorio.dev542436.app514676;

final class ResolveCallbackAdapter implements StreamResolver.DownloadListener2 {
	final Radio252391 radio;
	final AudioItem audioItem;
	
	ResolveCallbackAdapter(final Radio252391 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStreamStats(StreamStats stats) {
		radio.showTrackInfo(audioItem, stats);
	}

	@Override
	public final void onFailure(String lpBadUrl, int lpFailureReason) {
		if (lpFailureReason == -3 || lpFailureReason == -1) {
			radio.lastBadUrl = lpBadUrl;
		}
	}
}
