/*
 * Runnable that removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string, using the owner as the toast's context.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252427$18 implements Runnable {
    final Radio252427 owner;

    Radio252427$18(Radio252427 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
