/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252433$18 implements Runnable {
@Override
public final void run() {
radio.removeDialog( 3 );
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
}
	final Radio252433 radio;
	Radio252433$18(Radio252433 radio) {
		this.radio = radio;
	}
}
