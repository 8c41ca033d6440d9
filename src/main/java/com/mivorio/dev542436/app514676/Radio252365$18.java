/*
 * Closes dialog 3 and shows a long toast when track information cannot be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252365$18 implements Runnable {
    final Radio252365 this$0;

    Radio252365$18(final Radio252365 radio13252365) {
        this$0 = radio13252365;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
