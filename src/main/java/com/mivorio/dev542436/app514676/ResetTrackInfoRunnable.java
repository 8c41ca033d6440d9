/*
 * Runnable for Radio252368 that removes dialog 3 and fills the track-info fields from the
 * AudioItem alone. It blanks artist, album, year and Shoutcast text, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class ResetTrackInfoRunnable
    implements Runnable
{

    final Radio252368 outer;
    final AudioItem item;

    ResetTrackInfoRunnable(Radio252368 radio252368, AudioItem audioitem)
    {
        outer = radio252368;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio252368.access$5200(outer);
        Radio252368.access$5400(outer);
        // Only the title and description come from the item; the other fields are blanked so
        // values left from an earlier track are not shown.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252368.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
