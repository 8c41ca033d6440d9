/*
 * Removes dialog 3 from the given Radio252375 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252375$18 implements Runnable {

	Radio252375$18(Radio252375 radio252375) {
        radio = radio252375;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio252375 radio;
}
