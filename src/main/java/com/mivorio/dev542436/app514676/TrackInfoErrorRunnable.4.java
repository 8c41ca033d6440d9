package com.mivorio.dev542436.app514676;

import android.widget.Toast;

//UI thread function that stops the "finding" progress dialog and reports the error
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio252396 radio;
	
	TrackInfoErrorRunnable(Radio252396 inst)
	{
		radio = inst;
	}
	
	@Override
	public final void run()
	{
		// The track info fields are left untouched; only the progress dialog is removed before the
		// message.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
