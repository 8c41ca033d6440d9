/*
 * Listener bound to one radio screen and one audio item. A resolved item's stream stats go to
 * radio.showTrackInfo along with that item, and the text returned with code -3 or -1 is kept in
 * radio.lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252380$15
   implements StreamResolver.DownloadListener2
{
  
  @Override
  public final void onItemResolved(StreamStats s)
  {
    radio.showTrackInfo(item, s);
  }
  
  @Override
  public final void onPathResolved(String s, int i)
  {
    // remember the returned text for these failure codes
    if ((i == -3) || (i == -1)) {
      radio.lastBadHtml = s;
    }
  }
  
  private final Radio252380 radio;
  private final AudioItem item;
  
  Radio252380$15(Radio252380 radio0, AudioItem audioitem)
  {
    radio = radio0;
    item = audioitem;
    
  }
}
