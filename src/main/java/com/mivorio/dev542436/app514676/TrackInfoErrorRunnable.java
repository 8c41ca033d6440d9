/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio252377 owner;
	
	TrackInfoErrorRunnable(Radio252377 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R
				.string
				.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
