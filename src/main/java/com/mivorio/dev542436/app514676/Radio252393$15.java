/*
 * Listens for one stats download tied to an owner and an item: success shows the item's track info
 * with the stats, and error -3 or -1 stores the failed URL in the owner's lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class Radio252393$15 implements StatsDownloader.DownloadListener2 {
    private final Radio252393 owner;
    private final AudioItem item;

    Radio252393$15( final Radio252393 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded( final StreamStats stats ) {
        Radio252393.showTrackInfo( this.owner, this.item, stats );
    }

    @Override
    public final void onFailed( final String audioUrl, final int error ) {
        if ( error == -3 || error == -1 ) {
            this.owner.lastBadUrl = audioUrl;
        }
    }
}
