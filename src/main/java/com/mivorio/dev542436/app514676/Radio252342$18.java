/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252342$18 implements Runnable {

    final Radio252342 this$0;

Radio252342$18(Radio252342 radio) {
	this.this$0 = radio;
}

    @Override
public final void run() {
this$0.removeDialog(3);
Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
