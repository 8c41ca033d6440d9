/*
 * Listens for stream resolution of one audio item. Resolved stats are passed with the item to the
 * activity's verifyStreamStats. Error codes -1 and -3 keep the returned html in lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev542436.app514676;

final class Radio252410$15 implements StreamInfoTask2.DownloadListener2
{
  final Radio252410 this$0;
  final AudioItem item;

  Radio252410$15(Radio252410 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackResolved(StreamStats stats)
  {
    this$0.verifyStreamStats(item, stats);
  }

  @Override
  public final void onResolveError(String html, int errorCode)
  {
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -3:
    // Codes -3 and -1 fall out of the switch to the assignment below, while -2 and any other code
    // return first.
    case -1:
    }
    this$0.lastBadHtml = html;
  }
}
