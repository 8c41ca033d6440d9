/*
 * Relays the result of a stream stats download for one audio item to the activity: loaded stats go
 * to showTrackInfo along with that item, and errors may record a value.
 */
package com.mivorio.dev542436.app514676;

final class Radio252340$15 implements StreamStatsDownloader.DownloadListener2 {
   final Radio252340 activity;
   final AudioItem item;

   Radio252340$15(Radio252340 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onStatsLoaded(StreamStats stats) {
      this.activity.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String value, int code) {
      // Only codes -3 and -1 store the error string in lastBadHtml; any other code is ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = value;
      }

   }
}
