/*
 * Handles the track info lookup result for one AudioItem. It closes dialog 3, fills the trackInfo
 * fields on outer from the result and the item, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252369$16 implements TrackInfoListener
{
    final Radio252369 outer;
    final AudioItem item;

    Radio252369$16(Radio252369 radio252369, AudioItem audioitem)
    {
        super();
        this.outer = radio252369;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio252369.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so the dialog shows
        // nothing left over from an earlier item. Title and description always come from the item.
        if (trackinfo != null)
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
        Radio252369.access$5000(outer);
        outer.trackInfoShowing = true;
        Radio252369.access$5400(outer);
        outer.showDialog(2);
    }
}
