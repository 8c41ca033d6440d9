/*
 * Fills the outer object's track-info fields from the item and the looked-up TrackInfo, marks
 * track info as showing, and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252363$16 implements TrackInfoListener
{

    final AudioItem item;
    final Radio252363 outer;

    Radio252363$16(Radio252363 owner, AudioItem i)
    {
        outer = owner;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio252363.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252363.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio252363.access$5400(outer);
        outer.showDialog(2);
    }

}
