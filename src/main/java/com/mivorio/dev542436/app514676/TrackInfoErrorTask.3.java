/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Radio252376 activity;
	
	TrackInfoErrorTask(Radio252376 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
			.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
