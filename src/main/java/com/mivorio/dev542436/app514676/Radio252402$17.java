package com.mivorio.dev542436.app514676;

/**
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast blank, then calls showDialog(2). Unlike TrackInfoShowListener, it calls
 * access$5400 before setting the fields.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio252402 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio252402 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio252402.access$5200(this.owner);
    Radio252402.access$5400(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio252402.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
