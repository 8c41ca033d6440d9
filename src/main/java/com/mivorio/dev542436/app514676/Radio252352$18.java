/*
 * Removes dialog 3 on the owner and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252352$18
	implements Runnable
{

	final Radio252352 owner;

	Radio252352$18(Radio252352 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
