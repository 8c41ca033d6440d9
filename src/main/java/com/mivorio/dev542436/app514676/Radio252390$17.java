/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and the shoutcast field blank, after removing dialog 3. Unlike the TrackInfoListener
 * path, prepareTrackInfoDialog runs here before the fields are filled and bound.
 */
package com.mivorio.dev542436.app514676;

final class Radio252390$17
  implements Runnable
{
  final Radio252390 activity;
  final AudioItem item;

  Radio252390$17( Radio252390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.bindTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
