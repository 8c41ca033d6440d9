/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252432$18
    implements Runnable
{

    final Radio252432 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio252432$18(Radio252432 radio)
    {
        this$0 = radio;
    }
}
