/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252381$18 implements Runnable {
	final Radio252381 owner;

	Radio252381$18(final Radio252381 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
