/*
 * Removes dialog 3 from the activity, then shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252407ErrorToastRunnable implements Runnable
{
	final Radio252407 this$0;

	Radio252407ErrorToastRunnable(Radio252407 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
