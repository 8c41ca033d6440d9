/*
 * Callback for a stream stats download: loaded stats go with the audio item to access$3100.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoResolveCallback implements StreamStatsDownloader.DownloadListener2 {

	final Radio252386 outer;
	final AudioItem val$item;

	TrackInfoResolveCallback(Radio252386 radio, AudioItem audioItem) {
		outer = radio;
		val$item = audioItem;
	}

	@Override
	public final void onStatsLoaded(StreamStats stats) {
		Radio252386.access$3100(outer, val$item, stats);
	}

	@Override
	public final void onDownloadFailed(String s, int i) {
		// Only codes -3 and -1 keep the failure text in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
