/*
 * Runnable that removes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252451$18 implements Runnable {
    final Radio252451 radio;

    Radio252451$18(Radio252451 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
