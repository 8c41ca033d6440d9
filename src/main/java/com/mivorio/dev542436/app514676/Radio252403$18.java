/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (1 is
 * Toast.LENGTH_LONG).
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252403$18 implements Runnable {
    final com.mivorio.dev542436.app514676.Radio252403 radio;

    Radio252403$18(com.mivorio.dev542436.app514676.Radio252403 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
this.radio.removeDialog(3);
Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
