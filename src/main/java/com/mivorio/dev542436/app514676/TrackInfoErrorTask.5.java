package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be fetched. The radio serves as
 * the Context.
 */
final class TrackInfoErrorTask implements Runnable {
    final Radio252412 radio;

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorTask(Radio252412 radio252412) {
        radio = radio252412;
    }
}
