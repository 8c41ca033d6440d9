/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252447$18 implements Runnable {

    final Radio252447           radio;

    Radio252447$18(Radio252447 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
