/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

	final class Radio252401$18 implements Runnable {
		final Radio252401 radio;

		Radio252401$18(Radio252401 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, com.mivorio.dev542436.app514676.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
