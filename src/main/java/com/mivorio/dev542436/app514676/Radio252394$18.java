package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252394$18 implements Runnable
{
	final Radio252394 outer;

	Radio252394$18( Radio252394 outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and tells the user track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
