package com.mivorio.dev542436.app514676;

/**
 * Handles a track-info result for one AudioItem. It removes dialog 3, fills the owner's trackInfo
 * fields from the item's title and description and from the result's artist, album and year, and
 * sets showingTrackInfo before calling showDialog(2).
 */
final class TrackInfoShowListener
  implements TrackInfoListener
{
  final Radio252402 owner;
  final AudioItem item;

  TrackInfoShowListener(Radio252402 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio252402.access$5200(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks these fields, so values from a track shown earlier are not kept.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio252402.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    Radio252402.access$5400(this.owner);
    this.owner.showDialog(2);
  }
}
