/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252344$18
implements Runnable {
    final /* synthetic */ Radio252344 this$0;

    Radio252344$18(Radio252344 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
