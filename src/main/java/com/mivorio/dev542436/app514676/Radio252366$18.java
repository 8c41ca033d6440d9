/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; a duration of 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252366$18
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio252366 radio;

	Radio252366$18( Radio252366 radio2)
	{
		radio = radio2;
	}
}
