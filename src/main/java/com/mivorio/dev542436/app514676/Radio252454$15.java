/*
 * Receives stream stats for one audio item and hands them to the activity for display; on a
 * failure with status -3 or -1 it records the url in lastFailedUrl and ignores other statuses.
 */
package com.mivorio.dev542436.app514676;

final class Radio252454$15 implements StreamStatsDownloader.DownloadListener {
	final Radio252454 activity;
	final AudioItem item;

	Radio252454$15(Radio252454 arg0, AudioItem audioitem) {
		this.activity = arg0;
		this.item = audioitem;
	}
	@Override
	public final void onStatsReceived(StreamStats streamstats) {
		activity.showTrackInfo(item, streamstats);
	}
	@Override
	public final void onDownloadFailed(String url, int errorStatus) {
		if (errorStatus == -3 || errorStatus == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
