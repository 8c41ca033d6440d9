/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252356$18 implements Runnable {
    final Radio252356 outer;

    Radio252356$18(Radio252356 radio) {
        super();
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
