/*
 * Runnable that shows the track-info dialog with only the AudioItem's title and description.
 * Artist, album, year and the shoutcast field are set to blank. Unlike the listener path, the
 * dialog is prepared before the fields are filled; the views are refreshed before dialog 2 is
 * shown.
 */
package com.mivorio.dev542436.app514676;

final class Radio252370$17 implements Runnable {
	final Radio252370 owner;
  private final AudioItem item;

  Radio252370$17(Radio252370 activity, AudioItem itm) {
    this.owner = activity;
    this.item = itm;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Radio252370.clearTrackInfoState(this.owner);
    Radio252370.prepareTrackInfoDialog(this.owner);
    owner.trackTitle = this.item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = this.item.description;
    
    Radio252370.refreshTrackInfoViews(this.owner);
    owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
