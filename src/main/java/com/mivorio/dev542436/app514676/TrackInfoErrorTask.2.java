/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio252364 radio;

	TrackInfoErrorTask(Radio252364 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
