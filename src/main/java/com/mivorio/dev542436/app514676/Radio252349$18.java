/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252349$18 implements Runnable {
    final Radio252349 outer;

    Radio252349$18(Radio252349 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
