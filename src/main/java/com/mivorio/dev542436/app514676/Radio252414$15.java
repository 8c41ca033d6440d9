/*
 * Receives the result of resolving one AudioItem: a resolved TrackInfo2 is passed with that item
 * to the outer Radio252414 through access$3100, and an error only records its message.
 */
package com.mivorio.dev542436.app514676;

final class Radio252414$15
  implements TrackLoader.ResolveCallback
{
  final Radio252414 this$0;
  final AudioItem val$a;
  
  Radio252414$15(Radio252414 paramRadio252414, AudioItem paramAudioItem)
  {
    this$0 = paramRadio252414;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResolved(TrackInfo2 paramTrackInfo2)
  {
    Radio252414.access$3100(this$0, val$a, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 update lastErrorMessage; every other code leaves it unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastErrorMessage = paramString;
    }
  }
}
