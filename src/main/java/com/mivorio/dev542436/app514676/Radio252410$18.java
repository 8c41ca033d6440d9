/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252410$18 implements Runnable
{
  final Radio252410 this$0;

  Radio252410$18(Radio252410 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
