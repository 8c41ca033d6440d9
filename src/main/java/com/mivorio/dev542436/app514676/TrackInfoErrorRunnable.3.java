/*
 * Closes dialog 3 on the enclosing Radio252386 and shows a long toast, duration 1 being
 * Toast.LENGTH_LONG, saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio252386 outer;

	TrackInfoErrorRunnable(Radio252386 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
