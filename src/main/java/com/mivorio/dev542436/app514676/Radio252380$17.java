/*
 * Shows the track dialog for one audio item without looked-up info. It closes dialog 3, resets the
 * state, sets only title and description from the item and leaves every other field empty, then
 * refreshes the views and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252380$17
   implements Runnable
{
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfoState();
    radio.prepareTrackInfoDialog();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
  
  private final AudioItem item;
  private final Radio252380 radio;
  
  Radio252380$17(Radio252380 radio0, AudioItem audioitem)
  {
    radio = radio0;
    item = audioitem;
    
  }
}
