/*
 * Fills the activity's track-info fields from a TrackInfo result, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item, and artist, album and year from the
 * info, or empty strings when it is null.
 */
package com.mivorio.dev542436.app514676;

final class Radio252371$16
  implements TrackInfoListener
{
  final Radio252371 activity;
  final AudioItem item;

  Radio252371$16(Radio252371 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Radio252371.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both branches.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio252371.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Radio252371.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
