/*
 * Shows track info for one audio item without fetched details. Title and description come from the
 * item, and the other fields are blanked. Dialog 3 is removed and dialog 2 is shown after the menu
 * is updated and dismissed.
 */
package com.mivorio.dev542436.app514676;

final class Radio252410$17 implements Runnable
{
  final Radio252410 this$0;
  final AudioItem item;

  Radio252410$17(Radio252410 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.updateMenu();
    this$0.stopPlayerProgress();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.dismissMenu();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
