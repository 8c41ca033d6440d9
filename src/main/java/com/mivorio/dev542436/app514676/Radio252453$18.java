package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252453$18
	implements Runnable
{
	final Radio252453 this$0;

	Radio252453$18(final Radio252453 radio252453)
	{
		this$0 = radio252453;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so both are not shown together.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
