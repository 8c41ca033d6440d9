/*
 * Resolve callback that passes the AudioItem and resolved stream stats to Radio252426's artist
 * track info display; on error it may store the returned HTML.
 */
package com.mivorio.dev542436.app514676;

final class TrackResolveCallback implements StreamResolver.ResolveCallback {
	final Radio252426 outer;
	final AudioItem item;

	TrackResolveCallback(Radio252426 r, AudioItem t) {
		outer = r;
		item = t;
	}

	@Override
	public final void onResolved(StreamStats s) {
		outer.showArtistTrackInfoFor(item, s);
	}

	@Override
	public final void onError(String html, int code) {
		// keep the response only for these two failure codes
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

}
