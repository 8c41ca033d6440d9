/*
 * Fills the activity's track-info fields from an AudioItem's title and description, blanks artist,
 * album, year and shoutcast, refreshes the views and then shows dialog 2 after dropping dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252408$17 implements Runnable {
    final Radio252408 activity;
    final AudioItem item;

    Radio252408$17(Radio252408 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The loading state is cleared and the dialog prepared before the fields are set, so
        // updateTrackInfoViews shows the new values.
        Radio252408.clearTrackInfoLoading(this.activity);
        Radio252408.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio252408.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
