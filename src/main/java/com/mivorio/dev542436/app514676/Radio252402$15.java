/*
 * Forwards stream results for one AudioItem to its Radio252402 owner: stats go to
 * Radio252402.access$3100 together with the item, and some error codes store the failing URL in
 * the owner's lastBadUrl.
 */
package com.mivorio.dev542436.app514676;

final class TrackResolveListener
  implements StreamInfoTask2.DownloadListener2
{
  final Radio252402 owner;
  final AudioItem item;

  TrackResolveListener(Radio252402 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void onStreamStats(StreamStats stats)
  {
    Radio252402.access$3100(this.owner, this.item, stats);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // remember the URL only for error codes -3 and -1
    if ((errorCode == -3) || (errorCode == -1)) {
      this.owner.lastBadUrl = url;
    }
  }
}
