package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/*
 * Dismisses the download dialog and reports that the track info could not be
 * retrieved.
 */
final class TrackInfoFailedRunnable implements Runnable {
	// constructor maintains final references to parameters
	TrackInfoFailedRunnable(Radio252367 radio) {
		this.radio = radio;
	}
	final Radio252367 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		// A Toast needs a Looper thread, so this must run on the UI thread.
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
