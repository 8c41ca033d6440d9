/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252442$18 implements Runnable {
    final Radio252442 this$0;
    Radio252442$18(final Radio252442 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
