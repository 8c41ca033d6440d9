/*
 * Fills the owning Radio252365's track-info fields once metadata for one AudioItem arrives, then
 * shows the track-info dialog. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev542436.app514676;

final class Radio252365$16 implements TrackInfoListener {
    final Radio252365 this$0;
    final AudioItem item;

    Radio252365$16(final Radio252365 radio13252365, final AudioItem audioItem) {
        this$0 = radio13252365;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo i) {
        this$0.removeDialog(3);
        Radio252365.refreshTrackInfoViews(this$0);
        this$0.trackInfoTitle = item.title;
        if (i != null) {
            this$0.trackInfoArtist = i.artist;
            this$0.trackInfoAlbum = i.album;
            this$0.trackInfoYear = i.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio252365.resetTrackInfoState(this$0);
        this$0.showingTrackInfo = true;
        Radio252365.hideTrackInfoPanel(this$0);
        // The dialog is shown last so it opens with every field already set.
        this$0.showDialog(2);
    }
}
