/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, year and shoutcast.
 */
package com.mivorio.dev542436.app514676;

final class Radio252371$17
  implements Runnable
{
  final Radio252371 activity;
  final AudioItem item;

  Radio252371$17(Radio252371 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio252371.clearTrackInfo(this.activity);
    // Here the dialog is prepared before the fields are filled in.
    Radio252371.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio252371.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
