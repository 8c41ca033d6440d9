/*
 * Closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info string, using
 * outer as the context.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252369$18 implements Runnable
{
    final Radio252369 outer;

    Radio252369$18(Radio252369 radio252369)
    {
        super();
        this.outer = radio252369;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
