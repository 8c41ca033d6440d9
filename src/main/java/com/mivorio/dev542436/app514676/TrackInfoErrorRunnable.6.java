/*
 * Removes the track info progress dialog and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio252450 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);

		Toast toast = Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

	final Radio252450 radio;
}
