/*
 * Runnable that removes dialog 3 on Radio252368 and shows the unable-to-get-track-info string as a
 * toast with duration 1, Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class ShowUnableToastRunnable
    implements Runnable
{

    final Radio252368 outer;

    ShowUnableToastRunnable(Radio252368 radio252368)
    {
        outer = radio252368;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
