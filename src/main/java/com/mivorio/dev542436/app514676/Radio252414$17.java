/*
 * Fills the same track fields as the TrackInfo listener but with only the item's title and
 * description, leaving artist, album, genre and comment empty, then closes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252414$17
  implements Runnable
{
  final Radio252414 this$0;
  final AudioItem val$a;
  
  Radio252414$17(Radio252414 paramRadio252414, AudioItem paramAudioItem)
  {
    this$0 = paramRadio252414;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio252414.access$5200(this$0);
    // Unlike the TrackInfo listener, access$5400 runs here before the fields are filled and
    // trackInfoLoaded is set.
    Radio252414.access$5400(this$0);
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Radio252414.access$5000(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }
}
