/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252340$18 implements Runnable {
   final Radio252340 activity;

   Radio252340$18(Radio252340 radio) {
      this.activity = radio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
