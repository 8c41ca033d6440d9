/*
 * Performs the same dialog swap as Radio252457$16's listener for the case where no track info is
 * available. Title and description come from the captured item, and every other track-info field
 * is set empty before dialog 2 is shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252457$17
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio252457.access$5200(outer);
        Radio252457.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252457.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio252457$17(Radio252457 radio252457, AudioItem audioitem)
    {
        super();
        outer = radio252457;
        item = audioitem;
    }

    final Radio252457 outer;
    final AudioItem item;
}
