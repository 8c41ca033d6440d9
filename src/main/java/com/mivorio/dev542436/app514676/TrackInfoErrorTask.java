package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Radio252351 radio;
	
	TrackInfoErrorTask(Radio252351 radio) {
		this.radio = radio;
	}
	
	
	/**
	 * Touches a dialog and shows a Toast, so it must run on the UI thread.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
