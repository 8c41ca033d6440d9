/*
 * Removes dialog 3 and shows a track-info failure message; the duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252374$18
    implements Runnable
{

    final Radio252374 outer;

    Radio252374$18(final Radio252374 this$0) {
		outer = this$0;
	}
@Override
public final void run()
{
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}

}
