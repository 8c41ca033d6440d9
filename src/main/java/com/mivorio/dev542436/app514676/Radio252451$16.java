/*
 * Listener that, when track info for one audio item arrives, removes dialog 3 and opens dialog 2
 * filled from the item and the info; title and description always come from the item.
 */
package com.mivorio.dev542436.app514676;

final class Radio252451$16 implements TrackInfoListener {
    final Radio252451 radio;

    final AudioItem item;

    Radio252451$16(Radio252451 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (ti != null) {
            this.radio.trackInfoArtist = ti.artist;
            this.radio.trackInfoAlbum = ti.album;
            this.radio.trackInfoYear = ti.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
