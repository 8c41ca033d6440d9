/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252348$18 implements Runnable
{
    final Radio252348 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio252348$18(Radio252348 radio252348)
    {
      super();
      this$0 = radio252348;
    }
}
