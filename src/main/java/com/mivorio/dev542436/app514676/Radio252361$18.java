/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252361$18 implements Runnable {
    final Radio252361 owner;

    Radio252361$18(Radio252361 radio2361) {
        owner = radio2361;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
