package com.mivorio.dev542436.app514676;

/**
 * Runnable that displays the track info dialog with the information already known about an item.
 */
final class Radio252354$17 implements Runnable {
  final AudioItem item;
  final Radio252354 outer;

  Radio252354$17(Radio252354 main, AudioItem item2) {
    outer = main; 
    item = item2;    
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    // The layout is shown before the fields are filled. Artist, album and year stay empty because
    // nothing is fetched here.
    outer.showTrackInfoLayout();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = ""; 
    outer.trackInfoYear= ""; 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
