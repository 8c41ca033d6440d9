/*
 * Closes dialog 3 on the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable
{
    final Radio252444 radio;

    UnableToGetTrackInfoTask(Radio252444 radio)
    {
        this.radio = radio; 
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}//Class UnableToGetTrackInfoTask
