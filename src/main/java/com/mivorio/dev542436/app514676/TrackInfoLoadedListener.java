/*
 * Listener that copies fetched track info onto the activity after dismissing dialog 3. It then
 * re-adds the play and close buttons and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Radio252362 activity;
  final AudioItem item;

  TrackInfoLoadedListener(final Radio252362 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.removePlayButton();
    activity.trackTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackAlbum = (activity.trackArtist = (activity.trackYear = ""));
    }
    // Shoutcast is cleared on both paths, whatever trackInfo holds.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.addPlayButton();
    activity.showingTrackInfo = true;
    activity.addCloseButton();
    activity.showDialog(2);
  }
}
