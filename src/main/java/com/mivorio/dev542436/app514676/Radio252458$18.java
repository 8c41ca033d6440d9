/*
 * Closes dialog 3 and reports that track info could not be loaded.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252458$18 implements Runnable {
    final Radio252458 owner;
    
    Radio252458$18(Radio252458 radio252458) {
        owner = radio252458;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
