/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track info.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252353$18 implements Runnable {
    final Radio252353 radio;

    Radio252353$18(Radio252353 radio) {
        this.radio = radio;
    }
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
