/*
 * Fills the outer Radio252414 activity's track fields from a TrackInfo and the captured AudioItem,
 * then closes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and genre come from the info.
 */
package com.mivorio.dev542436.app514676;

final class Radio252414$16
  implements TrackInfoListener
{
  final Radio252414 this$0;
  final AudioItem val$a;
  
  Radio252414$16(Radio252414 paramRadio252414, AudioItem paramAudioItem)
  {
    this$0 = paramRadio252414;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Radio252414.access$5200(this$0);
    this$0.trackTitle = val$a.title;
    // A null info clears artist, album and genre to empty strings, so values left from an earlier
    // track are not shown.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Radio252414.access$5000(this$0);
    // The loaded flag is set only after every field is filled and before dialog 2 is shown.
    this$0.trackInfoLoaded = true;
    Radio252414.access$5400(this$0);
    this$0.showDialog(2);
  }
}
