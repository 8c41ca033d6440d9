/*
 * Callback for resolving an audio item: a download shows the item's track info with its stream
 * stats, and error code -3 or -1 keeps the returned HTML on the activity.
 */
package com.mivorio.dev542436.app514676;

final class Radio252371$15
  implements TrackLoader.ResolveCallback
{
  final Radio252371 activity;
  final AudioItem item;

  Radio252371$15(Radio252371 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(StreamStats stats)
  {
    Radio252371.showTrackInfo(this.activity, this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Any other error code leaves lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = html;
  }
}
