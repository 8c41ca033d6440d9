/*
 * Closes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252420$18 implements Runnable {
    final Radio252420 owner;

    Radio252420$18(Radio252420 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
