/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast with long duration.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252373$18 implements Runnable {

    Radio252373$18(Radio252373 radio252373)
    {
        this$0 = radio252373;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio252373 this$0;
}
