package com.mivorio.dev542436.app514676;

final class Radio252408$16 implements TrackInfoListener {
    final Radio252408 activity;
    final AudioItem item;

    Radio252408$16(Radio252408 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        this.activity.removeDialog(3);
        Radio252408.clearTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result clears these fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, since this listener supplies no stream data.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio252408.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Radio252408.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
