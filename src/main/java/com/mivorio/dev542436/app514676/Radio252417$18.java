/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the Radio252417
 * instance.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252417$18 implements Runnable {
    final Radio252417 this$0;

    Radio252417$18(Radio252417 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
