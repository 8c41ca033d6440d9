/*
 * Shows track info for one AudioItem when no lookup data is available. It removes dialog 3, clears
 * and prepares the track info, copies the title and description from the item and blanks the
 * artist, album, year and shoutcast fields. It then refreshes the views, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252403$17 implements Runnable {
    final com.mivorio.dev542436.app514676.Radio252403 radio;
    final com.mivorio.dev542436.app514676.AudioItem item;

    Radio252403$17(com.mivorio.dev542436.app514676.Radio252403 radio, com.mivorio.dev542436.app514676.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        com.mivorio.dev542436.app514676.Radio252403.clearTrackInfo(radio);
        com.mivorio.dev542436.app514676.Radio252403.prepareTrackInfoDialog(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        com.mivorio.dev542436.app514676.Radio252403.refreshTrackInfoViews(radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
