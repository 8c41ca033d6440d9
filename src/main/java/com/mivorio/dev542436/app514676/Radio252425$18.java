/*
 * Dismisses the owner's wait dialog and shows a long toast, with the owner as context, saying
 * track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252425$18 implements Runnable {
	final Radio252425 owner;
	
	Radio252425$18(Radio252425 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// remove previous 'wait' dialog
		owner.removeDialog(3);
					
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
