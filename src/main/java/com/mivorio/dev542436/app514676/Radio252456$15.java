/*
 * Listener that passes a track info result, together with the stored item, to the owner through
 * access$3100, and keeps the message of errors coded -3 or -1 in trackInfoError while ignoring
 * other codes.
 */
package com.mivorio.dev542436.app514676;

final class Radio252456$15 implements TrackInfoFetcher.Listener {
	final Radio252456 owner;
	final AudioItem item;

	Radio252456$15(Radio252456 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		com.mivorio.dev542436.app514676.Radio252456.access$3100(this.owner, this.item, result);
		return;
	}

	@Override
	public final void onError(String message, int code) {
		if (((code == -3) || (code == -1))) {
			this.owner.trackInfoError = message;
		}
		return;
	}
}
