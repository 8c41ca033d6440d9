/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252408$18
        implements Runnable {
    final Radio252408 activity;

    Radio252408$18(Radio252408 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
