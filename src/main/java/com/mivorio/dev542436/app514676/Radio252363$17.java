/*
 * Opens dialog 2 with only the item's title and description, every other track-info field empty,
 * after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252363$17 implements Runnable
{

    final AudioItem item;
    final Radio252363 outer;

    Radio252363$17(Radio252363 owner, AudioItem i)
    {
        outer = owner;
        item = i;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio252363.access$5200(outer);
        // Unlike the listener path, access$5400 runs here before the fields are filled.
        Radio252363.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio252363.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
