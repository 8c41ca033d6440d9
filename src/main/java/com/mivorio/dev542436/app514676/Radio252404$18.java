/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252404$18
	implements Runnable
{
	final Radio252404 outer;

	Radio252404$18(Radio252404 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
