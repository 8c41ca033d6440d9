/*
 * Download listener bound to one AudioItem: it forwards stream statistics to
 * Radio252395.access$3100 and records the failing file path on outer for error codes -3 and -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252395$15
        implements StreamDownloader.DownloadListener2 {
    final Radio252395 outer;
    final AudioItem item;

    Radio252395$15(Radio252395 this$0, AudioItem nextItem) {
        outer = this$0;
        item = nextItem;
    }

    @Override
    public final void onStats(final StreamStats stats) {
        Radio252395.access$3100(outer, item, stats);
    }

    @Override
    public final void onError(final String filePath, final int errorCode) {
        // Other error codes are ignored.
        if (errorCode == -3) {
            outer.failedFilePath = filePath;
        } else if (errorCode == -1) {
            outer.failedFilePath = filePath;
        }
    }
}
