/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252389$18 implements Runnable {

    final Radio252389 this$0;

    Radio252389$18(Radio252389 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
}
