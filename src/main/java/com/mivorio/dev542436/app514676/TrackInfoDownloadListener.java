/*
 * Passes a stream-info download result for one AudioItem to its Radio252428 owner; for error codes
 * -3 or -1 it keeps the returned HTML in owner.lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoDownloadListener implements StreamInfoDownloader.Listener {

	private final Radio252428 owner;
	private final AudioItem item;

	TrackInfoDownloadListener(final Radio252428 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
