/*
 * Fills the activity's track info fields when a TrackInfoListener lookup finishes, then shows
 * them. Title and description come from the AudioItem; artist, album and year come from the
 * lookup, or become empty strings when it returned null. The shoutcast field is always cleared.
 */
package com.mivorio.dev542436.app514676;

final class Radio252403$16 implements com.mivorio.dev542436.app514676.TrackInfoListener {
    final com.mivorio.dev542436.app514676.Radio252403 radio;
    final com.mivorio.dev542436.app514676.AudioItem item;

    Radio252403$16(com.mivorio.dev542436.app514676.Radio252403 radio, com.mivorio.dev542436.app514676.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo iTunesInfo)
    {
this.radio.removeDialog(3);
com.mivorio.dev542436.app514676.Radio252403.clearTrackInfo(radio);
this.radio.trackTitle = this.item.title;
if (iTunesInfo != null)
        {
this.radio.trackArtist = iTunesInfo.artist;
this.radio.trackAlbum = iTunesInfo.album;
this.radio.trackYear = iTunesInfo.year;
        }
else
        {
this.radio.trackArtist = "";
this.radio.trackAlbum = "";
this.radio.trackYear = "";
        }
this.radio.trackShoutcast = "";
this.radio.trackDescription = this.item.description;
// Views are refreshed and showingTrackInfo is set before the dialog is prepared and dialog 2 is
// shown.
com.mivorio.dev542436.app514676.Radio252403.refreshTrackInfoViews(radio);
this.radio.showingTrackInfo = true;
com.mivorio.dev542436.app514676.Radio252403.prepareTrackInfoDialog(radio);
this.radio.showDialog(2);
        }
}
