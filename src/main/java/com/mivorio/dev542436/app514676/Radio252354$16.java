package com.mivorio.dev542436.app514676;

/**
 * Listener that shows the track info dialog once the track info of an item has been fetched.
 */
final class Radio252354$16 implements TrackInfoListener {
  final AudioItem item;
  final Radio252354 outer;

  Radio252354$16(Radio252354 main, AudioItem item2) {
    outer = main; 
    item = item2;    
  }

  @Override
  public final void onTrackInfo(TrackInfo newTrackInfo) {
    // Dialog 3 is removed and the fields are cleared before the new values are filled in and
    // dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();

    outer.trackInfoTitle = item.title;
    if (newTrackInfo != null) {
      outer.trackInfoArtist = newTrackInfo.artist;
      outer.trackInfoAlbum = newTrackInfo.album; 
      outer.trackInfoYear= newTrackInfo.year; 
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = ""; 
      outer.trackInfoYear= ""; 
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfo();

    outer.showingTrackInfo = true;
    outer.showTrackInfoLayout();
    outer.showDialog(2);
  }
  
}
