/*
 * Listener that, when a track info lookup for one audio item finishes, fills the outer activity's
 * track info fields and shows its dialog. Artist, album and year come from the result, or become
 * empty strings when the result is null.
 */
package com.mivorio.dev542436.app514676;

// An anonymous class for receiving track info results
final class Radio252356$16 implements TrackInfoListener {
    final Radio252356 outer;
    final AudioItem item;

    Radio252356$16(Radio252356 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoDialog();
        // The title and description always come from the audio item, whatever the lookup returned.
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else { // No track info available
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = ""; // Unknown
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }
}
