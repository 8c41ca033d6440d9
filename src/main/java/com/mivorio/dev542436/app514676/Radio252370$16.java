/*
 * Listener that turns a TrackInfo result into the owner's track-info dialog. It removes dialog 3,
 * resets the owner's track state, fills the title and description from the AudioItem and the
 * artist, album and year from the result, or blank strings when the result is null. It then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252370$16 implements TrackInfoListener {
	final Radio252370 owner;
  private final AudioItem item;

  Radio252370$16(Radio252370 activity, AudioItem itm) {
    this.owner = activity;
    this.item = itm;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    // The state is cleared before the new fields are assigned, so values from an earlier track
    // can't remain.
    Radio252370.clearTrackInfoState(this.owner);
    owner.trackTitle = this.item.title;

    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }

    owner.trackShoutcast = "";
    owner.trackDescription = this.item.description;
    
    Radio252370.refreshTrackInfoViews(this.owner);
    owner.showingTrackInfo = true;
		// Prepared after the fields and views are set, so the dialog shows the new values.
		Radio252370.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
