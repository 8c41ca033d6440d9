/*
 * Closes dialog 3 on the outer Radio252457 and shows a toast with the unable_to_get_track_info
 * string, using duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252457$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio252457$18(Radio252457 radio252457)
    {
        super();
        outer = radio252457;
    }

    final Radio252457 outer;
}
