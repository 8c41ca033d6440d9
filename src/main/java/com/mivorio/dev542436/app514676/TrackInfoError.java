/*
 * Runnable that removes dialog 3 from the held activity and then shows a toast saying track info
 * is unavailable.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	final Radio252362 activity;

	TrackInfoError(final Radio252362 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
