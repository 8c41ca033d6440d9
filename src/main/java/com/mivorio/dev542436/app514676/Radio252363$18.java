/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not be
 * fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252363$18 implements Runnable
{

    final Radio252363 outer;

    Radio252363$18(Radio252363 owner)
    {
        outer = owner;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
