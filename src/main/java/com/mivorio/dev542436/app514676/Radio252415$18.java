/*
 * Removes dialog 3 and reports that track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252415$18 implements Runnable {
	final Radio252415 mainActivity;
	
	Radio252415$18(Radio252415 mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	
	@Override
	public final void run() {
		mainActivity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(mainActivity, R.string.unable_to_get_track_info, 1).show();
	}
}
