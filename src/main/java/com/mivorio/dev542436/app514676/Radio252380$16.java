/*
 * Handles loaded track info for one audio item. It closes dialog 3, clears the radio's track
 * fields and fills them again, taking title and description from the item and artist, album and
 * year from the info. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252380$16
   implements TrackInfoListener
{
  
  @Override
  public final void onInfoLoaded(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfoState();
    radio.trackTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if(trackinfo != null) {
      radio.trackArtist = trackinfo.artist;
      radio.trackAlbum = trackinfo.album;
      radio.trackYear = trackinfo.year;      
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    } 
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
  
  private final AudioItem item;
  private final Radio252380 radio;
  
  Radio252380$16(Radio252380 radio0, AudioItem audioitem)
  {
    radio = radio0;
    item = audioitem;    
  }
}
