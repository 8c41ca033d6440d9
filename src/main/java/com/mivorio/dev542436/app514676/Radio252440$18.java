package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252440$18 implements Runnable {
	final Radio252440 radio;

	Radio252440$18(Radio252440 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
