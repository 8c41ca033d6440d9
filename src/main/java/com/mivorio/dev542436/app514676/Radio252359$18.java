/*
 * Removes dialog 3 and shows R.string.unable_to_get_track_info as a long toast over the radio's
 * context.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252359$18 implements Runnable {
	final Radio252359 radio;

	Radio252359$18(final Radio252359 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
