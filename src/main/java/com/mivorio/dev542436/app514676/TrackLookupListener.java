/*
 * Passes stream stats and its item on to Radio252376.showTrackInfo, and stores the URL in
 * activity.lastFailedUrl when the content type result is -3 or -1.
 */
package com.mivorio.dev542436.app514676;

final class TrackLookupListener implements
	StreamInfoTask.DownloadListener2 {
	
	final Radio252376 activity;
	final AudioItem    audioItem;
	
	TrackLookupListener(Radio252376 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStreamStats(StreamStats streamStats) {
		Radio252376.showTrackInfo(activity, audioItem, streamStats);
	}
	
	@Override
	public final void onContentTypeResult(String url, int contentType) {
		// Remember the URL when the lookup failed.
		if ((contentType == -3) || (contentType == -1)){
			activity.lastFailedUrl = url;
		}
	}
}
