/*
 * Fills the outer Radio252457's track-info fields from the captured AudioItem and a TrackInfo
 * result, then sets showingTrackInfo and shows dialog 2. Title and description always come from
 * the item; artist, album and year come from the result.
 */
package com.mivorio.dev542436.app514676;

final class Radio252457$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio252457.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, and the
        // Shoutcast field is always blanked here.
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
        Radio252457.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio252457.access$5400(outer);
        outer.showDialog(2);
    }

    Radio252457$16(Radio252457 radio252457, AudioItem audioitem)
    {
        super();
        outer = radio252457;
        item = audioitem;
    }

    final Radio252457 outer;
    final AudioItem item;
}
