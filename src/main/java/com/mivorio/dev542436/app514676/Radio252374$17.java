/*
 * Shows the track-info dialog for an AudioItem with only its title and description, clearing the
 * artist, album, year and shoutcast fields; unlike Radio252374$16 it prepares the dialog before
 * setting them.
 */
package com.mivorio.dev542436.app514676;

final class Radio252374$17
    implements Runnable
{

    final Radio252374 outer;
    final AudioItem item;
	  Radio252374$17(final Radio252374 this$0, final AudioItem val$item) {
			outer = this$0;
			item = val$item;
		}

@Override
public final void run()
{
    outer.removeDialog(3);
    outer.clearPendingInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoUi();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}

}
