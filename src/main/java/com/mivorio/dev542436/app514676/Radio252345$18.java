/*
 * Removes dialog 3 on the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252345$18 implements Runnable {    
    final Radio252345 radio;
    
    Radio252345$18(Radio252345 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
