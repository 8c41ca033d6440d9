/*
 * Receives track details for one audio item and fills the activity's track info fields. Artist,
 * album and year come from the result, or are blank when it is null; title and description come
 * from the item. It removes dialog 3, updates and dismisses the menu, stops player progress, then
 * shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252410$16 implements TrackInfoListener
{
  final Radio252410 this$0;
  final AudioItem item;

  Radio252410$16(Radio252410 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackDetailsLoaded(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.updateMenu();
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.dismissMenu();
    this$0.showingTrackInfo = true;
    this$0.stopPlayerProgress();
    this$0.showDialog(2);
  }
}
