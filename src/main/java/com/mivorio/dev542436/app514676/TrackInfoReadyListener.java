/*
 * Listener that removes dialog 3 on Radio252368 when track info arrives and copies artist, album
 * and year from it next to the item's title and description. It then sets showingTrackInfo and
 * shows dialog 2; unlike ResetTrackInfoRunnable, it calls access$5400 after the fields are filled.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoReadyListener
    implements TrackInfoListener
{

    final Radio252368 outer;
    final AudioItem item;

    TrackInfoReadyListener(Radio252368 radio252368, AudioItem audioitem)
    {
        outer = radio252368;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio252368.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank, so the title
        // and description show either way.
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
        Radio252368.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio252368.access$5400(outer);
        outer.showDialog(2);
    }
}
