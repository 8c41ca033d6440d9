/*
 * Forwards stream statistics for one audio item to the owner's showTrackInfo and, for error codes
 * -3 and -1 only, stores the returned HTML in the owner's lastFailedHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252347_DownloadListener
  implements StreamInfoTask2.DownloadListener2
{
  final Radio252347 owner;
  final AudioItem item;

  Radio252347_DownloadListener(Radio252347 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  // Keeps the response text for error codes -3 and -1
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      owner.lastFailedHtml = html;
  }
  
  @Override
  public final void onStreamStats(StreamStats stats)
  {
    owner.showTrackInfo(item, stats);
  }
}
