/*
 * Run when a track-info lookup fails: removes dialog 3 from radio and shows the
 * unable_to_get_track_info message in a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio252391 radio;
	
	TrackInfoFailedRunnable(final Radio252391 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
