/*
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be retrieved.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252357$UnableToGetInfoRunnable implements Runnable
{
    final Radio252357 radio;
    
    Radio252357$UnableToGetInfoRunnable(final Radio252357 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }
}
