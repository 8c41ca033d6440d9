/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	private final Radio252428 owner;

	TrackInfoErrorTask(final Radio252428 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
