/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252350$18 implements Runnable {
    final Radio252350 owner;

    Radio252350$18(Radio252350 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
