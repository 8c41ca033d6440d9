/*
 * Receives stream info for one audio item, passing a success to the owner for display; failures
 * may be recorded.
 */
package com.mivorio.dev542436.app514676;

final class Radio252425$15 implements StreamInfoTask2.DownloadListener2 {
	final Radio252425 owner;
	final AudioItem item;
	
	Radio252425$15(Radio252425 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamStats stats2) {
		owner.showTrackInfo(item, stats2);
	}

	@Override
	public final void onStreamInfoFailed(String message, int errorCode) {
		// Any other error code is dropped without effect.
		if ((errorCode == -3) || (errorCode == -1)) { 
			// remember this as the last failure
			owner.lastFailedUrl = message;
		}
	}
}
