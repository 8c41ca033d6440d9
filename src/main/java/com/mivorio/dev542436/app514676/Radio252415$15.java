/*
 * Passes stream-info download results for one captured AudioItem to the activity: stats go to
 * showTrackInfo, and some errors keep their HTML.
 */
package com.mivorio.dev542436.app514676;

final class Radio252415$15 implements com.mivorio.dev542436.app514676.StreamInfoTask2.DownloadListener2 {
	final Radio252415 mainActivity;
	final AudioItem audioItem;
	
	Radio252415$15(Radio252415 mainActivity, final AudioItem audioItem) {
		this.mainActivity = mainActivity;
		this.audioItem = audioItem;
	}
	
	
	@Override
	public final void onStreamStats(StreamStats stats) {
		Radio252415.showTrackInfo(mainActivity, audioItem, stats);
	}
	
	
	@Override
	public final void onError(String html, int streamType) {
		// Only stream types -3 and -1 store the HTML in lastBadHtml; other error types are
		// ignored.
		if (streamType == -3 || streamType == -1)
			mainActivity.lastBadHtml = html;
	}
}
