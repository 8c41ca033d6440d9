/*
 * Runnable that removes dialog 3 from the Radio252426 screen and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
	final Radio252426 outer;

	ErrorToastTask(Radio252426 r) {
		outer = r;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
