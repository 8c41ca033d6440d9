/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252358$18 implements Runnable {
    final Radio252358 radio;

    Radio252358$18(Radio252358 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
