/*
 * Shows the track-info dialog for one AudioItem without metadata. Title and description come from
 * the item, and every other track-info field is emptied. The order matches the metadata listener,
 * with fields set before dialog 2 is shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252365$17 implements Runnable {
    final Radio252365 this$0;
    final AudioItem item;

    Radio252365$17(final Radio252365 radio13252365, final AudioItem audioItem) {
        this$0 = radio13252365;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio252365.refreshTrackInfoViews(this$0);
        Radio252365.hideTrackInfoPanel(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252365.resetTrackInfoState(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
