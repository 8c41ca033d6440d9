/*
 * Receives the outcome of a stream stats lookup for one AudioItem: errors with code -3 or -1 store
 * their message on the Radio252421 instance, other codes are ignored, and resolved stats go to
 * access$3100 together with the item.
 */
package com.mivorio.dev542436.app514676;

import com.mivorio.dev542436.app514676.StreamStatsFetcher.DownloadListener2;

final class Radio252421$15 implements DownloadListener2 {
   final Radio252421 this$0;
   final AudioItem val$item;

   Radio252421$15(Radio252421 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.this$0.streamErrorMessage = message;
      }

   }

   @Override
   public final void onResolved(StreamStats stats) {
      Radio252421.access$3100(this.this$0, this.val$item, stats);
   }
}
