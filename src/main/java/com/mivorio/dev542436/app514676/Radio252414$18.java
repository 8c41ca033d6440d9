/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252414$18
  implements Runnable
{
  final Radio252414 this$0;
  
  Radio252414$18(Radio252414 paramRadio252414)
  {
    this$0 = paramRadio252414;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
