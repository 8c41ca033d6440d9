/*
 * Shows the owner's dialog with id 2 for one item using only its title and description. It first
 * removes dialog 3 and clears the pending task and its timeout, then blanks the artist, album,
 * year and shoutcast fields before updating.
 */
package com.mivorio.dev542436.app514676;

final class Radio252347_ShowTrackInfoRunnable
  implements Runnable
{
  final Radio252347 owner;
  final AudioItem item;

  Radio252347_ShowTrackInfoRunnable(Radio252347 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.resetTrackInfoTimeout();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
