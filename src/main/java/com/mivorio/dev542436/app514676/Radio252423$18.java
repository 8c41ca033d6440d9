/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252423$18 implements Runnable {
    final Radio252423 owner;

    Radio252423$18(Radio252423 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
