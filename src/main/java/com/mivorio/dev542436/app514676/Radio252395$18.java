/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252395$18
        implements Runnable {
    final Radio252395 outer;

    Radio252395$18(Radio252395 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
