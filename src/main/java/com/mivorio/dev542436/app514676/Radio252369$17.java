/*
 * Shows dialog 2 for one AudioItem without looked-up details: after closing dialog 3 it fills
 * title and description from the item and blanks the other trackInfo fields. It calls access$5400
 * before the fields are filled, while Radio252369$16 calls it after.
 */
package com.mivorio.dev542436.app514676;

final class Radio252369$17 implements Runnable
{
    final Radio252369 outer;
    final AudioItem item;

    Radio252369$17(Radio252369 radio252369, AudioItem audioitem)
    {
        super();
        this.outer = radio252369;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio252369.access$5200(outer);
        Radio252369.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252369.access$5000(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
