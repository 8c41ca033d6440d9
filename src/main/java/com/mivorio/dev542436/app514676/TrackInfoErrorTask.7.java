/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio252446 radio;

	TrackInfoErrorTask(Radio252446 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// Close the progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
