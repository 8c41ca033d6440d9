/*
 * Receives track info for one AudioItem and closes dialog 3. It cancels the pending load, fills
 * the track-info fields from the item and the result, then refreshes the view, syncs state and
 * shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252344$16
implements TrackInfoListener {
    final /* synthetic */ Radio252344 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio252344$16(Radio252344 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio252344.cancelTrackInfoLoad(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year instead of leaving earlier values in place.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio252344.refreshTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio252344.syncTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
    }
}
