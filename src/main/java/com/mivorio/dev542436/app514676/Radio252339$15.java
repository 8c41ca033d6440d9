/*
 * Relays the result of a stream stats download for one audio item to the activity: loaded stats go
 * to showTrackInfo along with that item, and errors may record a value.
 */
package com.mivorio.dev542436.app514676;

final class Radio252339$15 implements StreamStatsDownloader.DownloadListener2 {
   final Radio252339 activity;
   final AudioItem item;

   Radio252339$15(Radio252339 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onStatsLoaded(StreamStats stats) {
      this.activity.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String value, int code) {
      // Only codes -3 and -1 store the error string in lastBadUrl; any other code is ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadUrl = value;
      }

   }
}
