/*
 * Listener that, once track info arrives for the captured AudioItem, removes dialog 3 and fills
 * Radio252442's track fields from the info and the item. It then refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252442$16 implements TrackInfoListener {
    final Radio252442 this$0;
    final AudioItem val$item;
    Radio252442$16(final Radio252442 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null){
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true, so it sees the new flag.
        this.this$0.updateTrackInfoState();
        this.this$0.showDialog(2);
    }
}
