/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252456$18 implements Runnable {
	final Radio252456 owner;

	Radio252456$18(Radio252456 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
