/*
 * Listens for stream statistics for one AudioItem, passes received stats to the owner through
 * access$3100, and for the two listed error codes records the failing stream URL in
 * owner.lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252361$15 implements StreamStatsReader.DownloadListener2 {
    final Radio252361 owner;
    final AudioItem item;

    Radio252361$15(Radio252361 radio2361, AudioItem item2) {
        owner = radio2361;
        item = item2;
    }

    @Override
    public final void onStatsReceived(final StreamStats streamStats) {
        Radio252361.access$3100(owner, item, streamStats);
    }

    @Override
    public final void onError(final String streamUrl, final int error) {
        // Remember the URL for these two error codes
        if ((error == -3) || (error == -1))
            owner.lastBadUrl = streamUrl;
    }
}
