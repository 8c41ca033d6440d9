/*
 * Handles loaded track info for one AudioItem: removes dialog 3, clears pending info, fills
 * Radio252374's track-info fields from the item plus the info's artist, album and year (or empty
 * strings when info is null), then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252374$16
    implements TrackInfoListener
{

    final Radio252374 outer;
    final AudioItem item;

	  Radio252374$16(final Radio252374 this$0, final AudioItem val$item) {
			outer = this$0;
			item = val$item;
		}

	  @Override
      public final void onInfoLoaded(TrackInfo info)
      {
          outer.removeDialog(3);
          outer.clearPendingInfo();
          outer.trackInfoTitle = item.title;
          if(info != null)
          {
              outer.trackInfoArtist = info.artist;
              outer.trackInfoAlbum = info.album;
              outer.trackInfoYear = info.year;
          } else
          {
              outer.trackInfoArtist = "";
              outer.trackInfoAlbum = "";
              outer.trackInfoYear = "";
          }
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          outer.updateTrackInfoUi();
          outer.showingTrackInfo = true;
          // Here the dialog is prepared only after the fields and showingTrackInfo are set, just
          // before dialog 2 is shown.
          outer.prepareTrackInfoDialog();
          outer.showDialog(2);
      }


}
