package com.mivorio.dev542436.app514676;

final class Radio252381$15 implements StreamStatsFetcher.Listener {
	final Radio252381 owner;
	final AudioItem item;

	Radio252381$15(final Radio252381 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onStatsReceived(StreamStats ss) {
		this.owner.showTrackInfo(this.item, ss);
	}

	@Override
	public void onResponse(String html, int responseCode) {
		// Only response codes -3 and -1 keep the raw HTML; any other code leaves lastBadHtml
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
