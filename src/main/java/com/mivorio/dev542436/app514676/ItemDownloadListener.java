package com.mivorio.dev542436.app514676;

/** Receives an item's stream statistics and download results. */
final class ItemDownloadListener implements StreamDownloader.DownloadListener {
    final Radio252382 owner;
    final AudioItem item;
    
    ItemDownloadListener(final Radio252382 newOwner, final AudioItem newItem) {
        owner = newOwner;
        item = newItem;
    }
    
    @Override
    public final void onStatsReceived(final StreamStats stats) {
        // The item this listener was built for is passed along with the stats.
        owner.updateStatsItem(item, stats);
    }

    @Override
    public final void onResult(final String itemUrl, final int resultOrStatusCode) {
        // Only these two result codes record the reported value.
        if (resultOrStatusCode == -3 || resultOrStatusCode == -1) {
            // Any other code leaves the previously recorded URL in place.
            owner.lastBadHtml = itemUrl;
        }
    }
}
