/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio252438 radio;
	
	TrackInfoErrorRunnable(
			Radio252438 radio)
	{
		this.radio = radio;
	}
	
 	@Override
	public final void run()
	{
		radio.removeDialog( 3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
